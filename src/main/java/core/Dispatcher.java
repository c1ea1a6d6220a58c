package core;

import app.core.Observer;

import codec.ByteReader;
import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * Downloads (service 5): a picture or attachment (kind pictureKey) or a banner image (kind
 * IMAGE_REQUEST) by id, one download at a time, asked for chunk by chunk.
 *
 * Request (5,1): int32 1 id, int32 2 kind, int32 3 param (only when given: the banner's image
 * height), int32 4 offset (the bytes received so far). Replies: (5,2) chunk: int32 1 id, int32 4
 * offset, int32 5 total length, blob 6 the bytes from offset; (5,3) failed: int32 1 id, string 24
 * reason. Each chunk goes to the observer's onDataChunk; the whole download, at most maxBytes,
 * goes to onData once the last chunk is in; a failure goes to onError.
 */
public final class Dispatcher implements SceneHost {

	public static Dispatcher instance ;

	public static Integer IMAGE_REQUEST = new Integer(0) ;

	public static Integer pictureKey = new Integer(1) ;

	private int maxBytes ;
	private Observer observer ;
	private boolean whole ;
	private Integer id ;
	private Integer kind ;
	private Integer param ;
	private byte[] data ;
	private int received ;

	public Dispatcher(RecordBuffer records, int maxBytes) {
		instance = this ;
		this.maxBytes = maxBytes ;
	}

	public final byte getId() {
		return 5 ;
	}

	/**
	 * Starts a download; false while another one is under way. With whole the chunks are collected
	 * and onData gets them all; without it onData gets null and the length only.
	 */
	public final synchronized boolean request(boolean whole, Integer id, Observer observer, Integer kind, Integer param) {
		// A non-null observer marks a download under way; it is cleared when the download ends or
		// is cancelled.
		if (this.observer != null) {
			return false ;
		}
		this.observer = observer ;
		this.whole = whole ;
		this.id = id ;
		this.kind = kind ;
		this.param = param ;
		data = null ;
		received = 0 ;
		askNext() ;
		return true ;
	}

	private void askNext() {
		// Each ask sends received as the offset, so the next chunk starts where the last one
		// ended.
		RecordBuffer.write(4, (short) 1, id) ;
		RecordBuffer.write(4, (short) 2, kind) ;
		if (param != null) {
			RecordBuffer.write(4, (short) 3, param) ;
		}
		RecordBuffer.write(4, (short) 4, new Integer(received)) ;
		RecordBuffer.write(getId(), (short) 1) ;
	}

	/**
	 * Drops the download under way, if any (a chunk still on its way is then ignored). Unless quiet,
	 * its observer hears onError.
	 */
	public final void cancel(boolean quiet) {
		Observer dropped ;
		synchronized (this) {
			// The observer is taken and cleared under the lock and told outside it, so onError may
			// start a new request.
			dropped = observer ;
			observer = null ;
			data = null ;
		}
		if (dropped != null && !quiet) {
			dropped.onError(null) ;
		}
	}

	public final boolean handle(TaggedRecord record, byte type, short tag) {
		Observer to ;
		int total ;
		byte[] got ;
		synchronized (this) {
			to = observer ;
			// not asked for, or no longer: a late chunk of a cancelled download or a repeated one
			if (to == null || record.getIntByKey((short) 1) != id.intValue()
					|| (tag == 2 && record.getIntByKey((short) 4) != received)) {
				return true ;
			}
			total = record.getIntByKey((short) 5) ;
			// A chunk whose total is over maxBytes is not copied and ends the download with
			// onError. The buffer is sized from the first chunk's total.
			if (tag == 2 && total <= maxBytes) {
				ByteReader chunk = (ByteReader) record.getValue(2, 6, null) ;
				int length = chunk.getLimit() ;
				if (whole) {
					if (data == null) {
						data = new byte[total] ;
					}
					System.arraycopy(chunk.source, chunk.cursor, data, received, length) ;
				}
				received += length ;
				// Called while the lock is held.
				to.onDataChunk(chunk.source, chunk.cursor, length) ;
				if (received < total) {
					askNext() ;
					return true ;
				}
			}
			observer = null ;
			got = data ;
		}
		// This runs outside the lock, with the observer already cleared, so the observer may call
		// request again. A failure for this id ends the download whatever its offset.
		if (tag != 2) {
			to.onError(new String((char[]) record.getValue(1, 24, null))) ;
		}
		else if (total > maxBytes) {
			to.onError("Download too large") ;
		}
		else {
			// got is null unless whole was set.
			to.onData(got, 0, total) ;
		}
		return true ;
	}

	public final int getCode(GameSession session) {
		return 0 ;
	}

	public final void onPause() {
		// A paused session drops the download without telling the observer.
		cancel(true) ;
	}

	public final void onResume() {
	}
}
