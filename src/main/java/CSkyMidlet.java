/*
 * Adapts the shared login midlet with this application's texts, server defaults, artwork and
 * screens. The base constructor calls getTitle before this constructor's body runs. So getTitle
 * loads the images and font the base needs at once, and the assignments below replace base
 * defaults that loadSettings reads later on the start-up thread. createScreens is called from the
 * base initialize. It loads frame sets, configures shared renderers, builds the main screen and
 * stores each helper screen at the slot its getId returns.
 */
import app.login.BaseMidlet;

import core.Dispatcher;
import core.Pools;
import core.SceneHost;
import core.ScreenHost;

import app.betting.MainScreen;
import app.betting2.ReplyWriter;

import app.layout.TextInputField;
import app.layout.TextRenderer;

import app.news.Banner;
import app.news.BaseScreen;
import app.news.Cell;
import app.news.CheckBoxPainter;
import app.news.GuideScreen;
import app.news.InfoBar;
import app.news.NewsScreen;
import app.news.ScrollingTicker;
import app.news.ScrollPanel;
import app.news.HeadlineCell;

import app.ui.TextItem;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class CSkyMidlet extends BaseMidlet {


	private static final Integer channelId = new Integer(67) ;
	private static final Integer defaultLoginId = new Integer(37) ;
	
	public CSkyMidlet() {
		// In order, these are the packet buffer sizes for channels 0 and 3, the frame time, the
		// record store name, the session flag, the string stored as messageSecret bytes, and the
		// canvas timer.
		super(300, 4000, 12, "_skyRS2", false, "PLACEHOLDER_KEY_", 1200) ;
		
		BaseScreen.appVersion = "Northwind Go Version 4.0" ;
		BaseScreen.appInfo = "Developed by Contoso Labs\nfor Northwind Media";
		BaseScreen.appName = "Northwind Go" ;
	  	
		// Messages 
		loggingInMessage = "Logging onto Northwind Wagers";
		invalidLoginMessage = "Sorry, we cannot validate your username, please try again or contact Northwind Wagers Customer Services (on 0800 000 0000) for assistance";
	
		titleChars = "Northwind Wagers Login".toCharArray() ;
		// password | numeric input
		passwordConstraints = 0x00010002 ;
		passwordLabel = "PIN" ;
		
		scrollSpeed = 200 ;
		// These are set after super() returns, which is still before loadSettings reads them. They
		// are used only when the primary_login_url and primary_login_port properties are absent.
		defaultPort = "9000";
		defaultHost = "203.0.113.48";
		loginId = defaultLoginId ; 
	}

	/**
	 * This runs inside the BaseMidlet constructor. progressImage and loadingImage must be set
	 * here, because the base constructor sizes the banner and the loading strip from them straight
	 * afterwards.
	 */
	protected final String getTitle() throws IOException {		
		loadingImage = Image.createImage("/progress_image.png") ;
		radarImage = Image.createImage("/radar.png") ;
		progressImage = Image.createImage("/image_placeholder.png") ;
				
		TextInputField.highlightColor = 0x00ffe508 ;
		
		Object[] fonts = null ;
		int[][] spacings = null ;
		int[] extraLeading = null ;
		int[] baselines = null ;
		
		fonts = new Object[] {
					Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
		};
		extraLeading = new int[] { 1 };
		baselines = new int[] { 0 };
		
		// Only one font is registered, so fontIndex 0 is the only valid index.
		TextRenderer.setFonts(fonts, spacings, baselines, extraLeading);
		
		fontIndex = 0 ;
		
		Banner.backColor = 0x0008134c ;
		return "Northwind Go";
	}	
	
	protected final BaseScreen createScreens(SceneHost[] screens, TextItem softkeyBar) throws IOException {
		int bannerHeight = 0,colorWidth = 0,headerHeight = 0,itemHeight = 0;
		
		// Graphics
		Image weatherImg = Image.createImage("/weather.png");		
		Image newsIconImg = Image.createImage("/news_icons.png");
		Image arrowsImg = Image.createImage("/arrows_v_7x10.png");
		Image checkedImg = Image.createImage("/selected_buttons.png") ;
		Image uncheckedImg = Image.createImage("/unselected_buttons.png") ;
		Image sourceLogos = Image.createImage("/skysourcelogos.png") ;
		// Frame set ids are positions in the loadFrames image array. sourceLogos is index 5, so
		// the two pre-increments give 6 (checkboxImg) and 7 (miscFramesImg); reordering the array
		// shifts these ids.
		int sourceLogosId = 5 ;

		Image checkboxImg = Image.createImage("/checkboxes.png") ;
		int checkedSoftkeyIcon = ++sourceLogosId;
		Image bettingLogoImg = Image.createImage("/epg_logo.png") ;
		Image miscFramesImg = Image.createImage("/epg_images.png") ;
		int noIconIndex = ++sourceLogosId ;
		
		TextRenderer.loadFrames(new Image[] {
						weatherImg, newsIconImg, arrowsImg, checkedImg, uncheckedImg, sourceLogos, checkboxImg, miscFramesImg
				}, new int[] { 32, 3, 3, 13, 13, 4 ,2 ,4 });
		
		InfoBar.hintFrameSet = 5;
		
		CheckBoxPainter.setFrameSet(checkedSoftkeyIcon, TextRenderer.getLineHeight(fontIndex));
		
		HeadlineCell.configure(new ScrollingTicker(fontIndex, 5, 0xffFFffFF),
	                1,
	                fontIndex,
	                canvasWidth, 
	        		false,
					16,
	                6);

		Cell.setFont(0) ;

		int softkeyIcon = -1;
		
		// The soft key bar height is the frame height of set 7, the misc frames image.
		itemHeight = TextRenderer.frameHeights[noIconIndex] ;
		softkeyBar.setLayout(2, fontIndex, canvasWidth, itemHeight) ;
		
		GuideScreen.noIconIndex = noIconIndex ;
		
		TextItem.softKeyIcon = noIconIndex ;
		
		MainScreen mainScreen = new MainScreen(this, softkeyBar, canvasWidth) ;

		display.listener = mainScreen ;
		
		ScrollPanel scrollPanel = new ScrollPanel(fontIndex, softkeyBar, 0, 12, true);
		softkeyBar.listener = mainScreen ;
		
		mainScreen.onImage(bettingLogoImg) ;
		
		// Each helper goes into the 38-slot array made by BaseMidlet, which already holds the
		// canvas at slot 1.
		Pools pools = new Pools(scrollPanel, null, null) ;
		screens[pools.getId()] = pools ;
		
		NewsScreen newsScreen = new NewsScreen(fontIndex, softkeyBar, true) ;
		screens[newsScreen.getId()] = newsScreen ;
		
		Dispatcher dispatcher = new Dispatcher(recordBuffer, 32000) ;
		screens[dispatcher.getId()] = dispatcher ;
		
		ScreenHost screenHost = new ScreenHost(recordBuffer) ;
		screens[screenHost.getId()] = screenHost ;
		
		ReplyWriter replyWriter = new ReplyWriter(channelId, mainScreen, 20) ;
		ReplyWriter.currencySymbol = 163 ;
		screens[replyWriter.getId()] = replyWriter ;

		// This runs last so the main screen receives panels that are fully built.
		mainScreen.buildScreens(banner , scrollPanel, newsScreen, replyWriter, screenHost);
		
		return mainScreen ;
	}
	
}
