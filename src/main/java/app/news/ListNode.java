/*
 * Holds one node of a doubly linked list: start, duration and end in minutes, a label and hint, a
 * kind, a width and a visited flag. The accessors only read and write next and prev.
 */
package app.news;

public class ListNode
{
    public int programmeId;
    public int startMinute;
    public int durationMinutes;
    public int endMinute;
    public char[] label;
    public char[] hint;
    public int kind;
    public int remainingWidth;
    public ListNode next;
    public ListNode prev;
    public boolean visited;

    public ListNode() {
        this.next = null;
        this.prev = null;
        this.visited = false;
    }

    public final ListNode getNext() {
        return this.next;
    }

    public final void setNext(final ListNode next) {
        this.next = next;
    }

    public final ListNode getPrev() {
        return this.prev;
    }

    public final void setPrev(final ListNode prev) {
        this.prev = prev;
    }
}
