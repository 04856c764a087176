/*
 * Drives the SWT window from start to finish on GTK. StartMain runs with no arguments on its own
 * "ui" thread, and the tests a_ to g_ run in name order, each building on the window, login and
 * settings the previous ones left. The JUnit thread touches widgets only through ui(), which runs
 * work on the display thread and waits for it, and through click(), which posts a selection
 * without waiting. Native message boxes are found and pressed by walking GTK's toplevel windows. A
 * small music library XML in the user's home gives the auto-detect buttons exactly one track.
 */
package fm.audiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fm.audiobox.i18n.Texts;
import fm.audiobox.listeners.TrayIconListener;
import fm.audiobox.menus.TrayIconMenu;
import fm.audiobox.platforms.DefaultPlatform;
import fm.audiobox.platforms.PlatformFactory;
import fm.audiobox.services.UploaderService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

/** The window as a user meets it, started by StartMain under the test display and driven from here. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GuiTest extends CloudSession {

  /**
   * The library XML written where auto-detect looks; the upload database later appears in its
   * folder.
   */
  private static File library;
  /**
   * Runs StartMain.main and its event loop; tests check it is alive to see that the application
   * goes on, and closeWindow joins it.
   */
  private static Thread uiThread;

  @BeforeClass
  public static void startWindow() throws Exception {
    // An account with neither permission flag set, used by the last test.
    cloud.addAccount( "none@example.com", Fixtures.PASSWORD, "", false, false );
    // Offers version 1.0.0 with a file, so the update check in f_ has an answer to compare.
    cloud.offerUpdate( "1.0.0", tmp.newFile( "old.jar" ) );
    File music = Fixtures.music( tmp.newFolder( "music" ) );
    // an iTunes library where the auto-detect button looks for it
    library = new File( System.getProperty( "user.home" ), "Music/iTunes/iTunes Music Library.xml" );
    // The folder is wiped first so no library or database from an earlier run remains.
    org.apache.commons.io.FileUtils.deleteDirectory( library.getParentFile() );
    library.getParentFile().mkdirs();
    Files.write( library.toPath(), ( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Tracks</key><dict>"
        + "<key>1</key><dict><key>Track ID</key><integer>1</integer><key>Name</key><string>Song A</string><key>Location</key><string>file://localhost"
        + new File( music, "a.mp3" ).getAbsolutePath() + "</string></dict></dict><key>Playlists</key><array><dict><key>Name</key><string>Music</string>"
        + "<key>Music</key><true/><key>Playlist Items</key><array><dict><key>Track ID</key><integer>1</integer></dict></array></dict></array></dict></plist>" ).getBytes() );

    uiThread = new Thread( () -> {
      try {
        // Called by reflection because StartMain is in the unnamed package; with no arguments,
        // unlike the -nogui runs.
        Class.forName( "StartMain" ).getMethod( "main", String[].class ).invoke( null, (Object) new String[0] );
      } catch ( Exception e ) {
        throw new RuntimeException( e );
      }
    }, "ui" );
    uiThread.start();
    // The display is created by StartMain on the ui thread; every later step uses it.
    Fixtures.waitFor( "the display", 20, () -> GUIApplication.getDisplay() != null );
  }

  @AfterClass
  public static void closeWindow() throws Exception {
    ui( () -> {
      // Every shell is disposed on the display thread; the join then waits at most ten seconds for
      // the ui thread.
      for ( Shell shell : GUIApplication.getDisplay().getShells() ) shell.dispose();
      return null;
    } );
    uiThread.join( 10000 );
  }

  /** runs on the UI thread and waits for it; the display is woken, so this works inside a message box too */
  private static <T> T ui( Callable<T> call ) {
    // Already on the display thread, so the call runs directly: posting it and waiting would never
    // finish.
    if ( Display.getCurrent() != null ) {
      try {
        return call.call();
      } catch ( Exception e ) {
        throw new RuntimeException( e );
      }
    }
    AtomicReference<T> result = new AtomicReference<T>();
    AtomicReference<Exception> failure = new AtomicReference<Exception>();
    CountDownLatch done = new CountDownLatch( 1 );
    // An exception from the call is stored in failure and rethrown below, wrapped in a
    // RuntimeException.
    GUIApplication.getDisplay().asyncExec( () -> {
      try {
        result.set( call.call() );
      } catch ( Exception e ) {
        failure.set( e );
      }
      done.countDown();
    } );
    try {
      // Waits at most 300 rounds of 100 ms, 30 seconds, waking the display each round; after that
      // the result is read anyway and is null if the call never ran.
      for ( int i = 0; i < 300 && !done.await( 100, TimeUnit.MILLISECONDS ); i++ ) GUIApplication.getDisplay().wake();
    } catch ( InterruptedException e ) {
      throw new RuntimeException( e );
    }
    if ( failure.get() != null ) throw new RuntimeException( failure.get() );
    return result.get();
  }

  /** every control of the given type whose text is given (any text when null), in creation order */
  private static <W extends Control> List<W> all( Class<W> type, String text ) {
    return ui( () -> {
      List<W> found = new ArrayList<W>();
      for ( Shell shell : GUIApplication.getDisplay().getShells() ) collect( shell, type, text, found );
      return found;
    } );
  }

  /**
   * Depth first, with each control checked before its children, which gives creation order;
   * getText is called by reflection, so a type searched with a text must have a public getText.
   */
  private static <W extends Control> void collect( Control control, Class<W> type, String text, List<W> found ) throws Exception {
    if ( control.isDisposed() ) return;
    if ( type.isInstance( control ) && ( text == null || text.equals( control.getClass().getMethod( "getText" ).invoke( control ) ) ) )
      found.add( type.cast( control ) );
    if ( control instanceof Composite )
      for ( Control child : ( (Composite) control ).getChildren() ) collect( child, type, text, found );
  }

  private static <W extends Control> W find( Class<W> type, String text ) {
    List<W> found = all( type, text );
    // Fails with the type and text when nothing matches, otherwise returns the first match in
    // creation order.
    assertFalse( "no " + type.getSimpleName() + " " + text, found.isEmpty() );
    return found.get( 0 );
  }

  /** selects the widget as a click does; later, so a dialog it opens does not hold this thread */
  private static void click( org.eclipse.swt.widgets.Widget widget ) {
    GUIApplication.getDisplay().asyncExec( () -> widget.notifyListeners( SWT.Selection, new Event() ) );
  }

  /**
   * Takes the first visible centre-aligned label as the error message and returns its text, or an
   * empty string when none is shown.
   */
  private static String errorMessage() {
    return ui( () -> {
      for ( Label label : all( Label.class, null ) )
        if ( ( label.getStyle() & SWT.CENTER ) != 0 && label.getVisible() ) return label.getText();
      return "";
    } );
  }

  /** Answers the open message box: YES (or its only button) when yes, else the other; waits until it is gone. */
  private static void answer( boolean yes ) throws Exception {
    // box[0] holds the native handle of the pressed box and box[1] the time of that press; arrays
    // and an AtomicBoolean let the posted lambda update them.
    long[] box = { 0, 0 };
    AtomicBoolean closed = new AtomicBoolean();
    Fixtures.waitFor( "a message box answered", 15, () -> {
      GUIApplication.getDisplay().asyncExec( () -> {
        // After a press, the box being gone or hidden ends the wait; before that, a press is tried
        // when none has worked yet or 700 ms have passed since the last one.
        if ( box[0] != 0 && !open( box[0] ) ) closed.set( true );
        else if ( box[0] == 0 || System.currentTimeMillis() - box[1] > 700 ) {
          // pressed again when the first press came before the box listened
          long pressed = press( yes, box[0] );
          if ( pressed != 0 ) {
            box[0] = pressed;
            box[1] = System.currentTimeMillis();
          }
        }
      } );
      // Waking lets the posted check run even inside the box's own loop; each poll sleeps 100 ms
      // in addition to waitFor's 200 ms.
      GUIApplication.getDisplay().wake();
      Thread.sleep( 100 );
      return closed.get();
    } );
  }

  /**
   * Reports whether this handle is still among GTK's toplevel windows and visible; a destroyed box
   * is no longer listed and counts as closed.
   */
  private static boolean open( long window ) {
    for ( long item = GTK.gtk_window_list_toplevels(); item != 0; item = OS.g_list_next( item ) )
      if ( OS.g_list_data( item ) == window ) return GTK.gtk_widget_get_visible( window );
    return false;
  }

  /** presses a button of the visible message box (the given one, when not 0); the box, or 0 */
  private static long press( boolean yes, long only ) {
    // Only visible windows of GTK type GtkMessageDialog count, and only the given window when one
    // is set, so a repeated press hits the same box.
    for ( long item = GTK.gtk_window_list_toplevels(); item != 0; item = OS.g_list_next( item ) ) {
      long window = OS.g_list_data( item );
      if ( ( only != 0 && window != only ) || !GTK.gtk_widget_get_visible( window )
          || !"GtkMessageDialog".equals( Converter.cCharPtrToJavaString( OS.G_OBJECT_TYPE_NAME( window ), false ) ) ) continue;
      List<Long> buttons = new ArrayList<Long>();
      buttons( window, buttons );
      // the default button of a YES/NO box is NO
      for ( long button : buttons )
        if ( buttons.size() == 1 || GTK.gtk_widget_has_default( button ) != yes ) {
          GTK.gtk_widget_activate( button );
          return window;
        }
    }
    // 0 tells answer that no box was ready, so it tries again on the next poll.
    return 0;
  }

  private static void buttons( long widget, List<Long> found ) {
    // Buttons are collected depth first; labels and images are leaves, and every other widget is
    // walked as a container.
    if ( GTK.GTK_IS_BUTTON( widget ) ) found.add( widget );
    else if ( !GTK.GTK_IS_LABEL( widget ) && !"GtkImage".equals( Converter.cCharPtrToJavaString( OS.G_OBJECT_TYPE_NAME( widget ), false ) ) )
      for ( long child = GTK3.gtk_container_get_children( widget ); child != 0; child = OS.g_list_next( child ) )
        buttons( OS.g_list_data( child ), found );
  }

  private static void login( String email ) throws Exception {
    // In creation order, the first Text is taken as the email field and the second as the password
    // field.
    List<Text> fields = all( Text.class, null );
    ui( () -> {
      fields.get( 0 ).setText( email );
      fields.get( 1 ).setText( Fixtures.PASSWORD );
      return null;
    } );
    click( find( Button.class, Texts.login_button ) );
    // Checks the email as well as the logged flag, so logging in as a different account is seen.
    Fixtures.waitFor( "the login", 10, () -> StaticAudioBox.isLogged() && email.equals( StaticAudioBox.getCurrentUser().getEmail() ) );
  }

  private static String trayTip() throws Exception {
    // The tray tip is a private field of DefaultPlatform, read by reflection from the current
    // platform; its text is read on the display thread.
    Field field = DefaultPlatform.class.getDeclaredField( "trayTip" );
    field.setAccessible( true );
    ToolTip tip = (ToolTip) field.get( PlatformFactory.getPlatform() );
    return ui( () -> tip.getText() + " " + tip.getMessage() );
  }

  private static File settings() {
    // Tests read this file raw to check which properties were saved.
    return new File( StaticAudioBox.SETTINGS_FILE_PATH );
  }

  @Test
  public void a_theDisclaimerAcceptedOpensTheMainWindowAndIsNotAskedAgain() throws Exception {
    Fixtures.waitFor( "the disclaimer", 20, () -> !all( Button.class, Texts.disclaimer_accept ).isEmpty() );
    click( find( Button.class, Texts.disclaimer_accept ) );
    Fixtures.waitFor( "the main window", 20, () -> GUIApplication.getView() != null && !all( TabFolder.class, null ).isEmpty() );
    // Accepting saves fm.audiobox.disclaimer_1=true in the settings file.
    assertTrue( new String( Files.readAllBytes( settings().toPath() ) ).contains( "fm.audiobox.disclaimer_1=true" ) );
    assertTrue( ui( () -> GUIApplication.getTrayItem() != null && !GUIApplication.getTrayItem().isDisposed() ) );
  }

  @Test
  public void b_theAccountTabLogsIn() throws Exception {
    Button login = find( Button.class, Texts.login_button );
    click( login );
    // Clicking with both fields empty must show the fill-all-fields message.
    Fixtures.waitFor( "the empty fields message", 10, () -> errorMessage().equals( Texts.error_fill_all_fields ) );

    List<Text> fields = all( Text.class, null );
    ui( () -> {
      fields.get( 0 ).setText( Fixtures.EMAIL );
      fields.get( 1 ).setText( "wrong" );
      return null;
    } );
    click( login );
    // A wrong password gets the 401 message and leaves the application logged out.
    Fixtures.waitFor( "the login error", 10, () -> errorMessage().equals( Texts.login_error_401 ) );
    assertFalse( StaticAudioBox.isLogged() );

    login( Fixtures.EMAIL );
    Fixtures.waitFor( "the overview", 10, () -> !all( Label.class, "Jane Doe" ).isEmpty() );
    // After login the login button and email field are disabled, and the cancel button, used in g_
    // to log out, is enabled.
    assertFalse( ui( () -> login.getEnabled() || fields.get( 0 ).getEnabled() ) );
    assertTrue( ui( () -> find( Button.class, Texts.cancel_button ).getEnabled() ) );
    assertTrue( trayTip(), trayTip().contains( Texts.tooltip_title_loggedin ) );
  }

  @Test
  public void c_theUploadTabFindsTheItunesLibraryAndUnselectsIt() throws Exception {
    // The first Combo picks the upload source; SWT's select fires no event, so Selection is sent
    // by hand, and index 1 must then show the auto-detect button.
    Combo types = all( Combo.class, null ).get( 0 );
    // Of the auto-detect buttons, the first in creation order belongs to the upload tab; d_ uses
    // the second.
    Button detect = all( Button.class, Texts.auto_detect_button_label ).get( 0 );
    ui( () -> {
      types.select( 1 );
      types.notifyListeners( SWT.Selection, new Event() );
      return null;
    } );
    assertTrue( ui( () -> detect.getVisible() ) );

    click( detect );
    // The confirmation box is answered YES, and the library's one track is then uploaded as the
    // single cloud entry.
    answer( true );
    Fixtures.waitFor( "the upload", 20, () -> Fixtures.media( cloud, Fixtures.EMAIL, "cloud" ).size() == 1 );
    assertEquals( "itunes", StaticAudioBox.getUploadServiceType() );
    assertFalse( all( Label.class, library.getAbsolutePath() ).isEmpty() );
    // The upload database sits beside the library file; unselecting must delete it and switch
    // upload off.
    File db = new File( library.getParentFile(), UploaderService.getDBFileName() );
    assertTrue( db.exists() );

    click( all( Button.class, Texts.unselect_cloud_folder_button ).get( 0 ) );
    answer( true );
    Fixtures.waitFor( "the unselection", 10, () -> !all( Label.class, Texts.no_cloud_folder_selected ).isEmpty() );
    assertFalse( db.exists() );
    assertFalse( StaticAudioBox.getPropertyBool( "fm.audiobox.upload.enabled" ) );
  }

  @Test
  public void d_theStreamTabRestartsTheDesktopDriveAndUnselectsIt() throws Exception {
    // The second auto-detect button selects the same library for the desktop drive, whose single
    // track becomes one local entry.
    click( all( Button.class, Texts.auto_detect_button_label ).get( 1 ) );
    answer( true );
    Fixtures.waitFor( "the local file", 20, () -> Fixtures.media( cloud, Fixtures.EMAIL, "local" ).size() == 1 );
    assertEquals( "itunes", StaticAudioBox.getStreamServiceType() );

    // The second button with this label, in creation order, is the one clicked.
    click( all( Button.class, Texts.unselect_local_folder_button ).get( 1 ) );
    answer( true );
    Fixtures.waitFor( "the unselection", 10, () -> !all( Label.class, Texts.no_local_folder_selected ).isEmpty() );
    // Unselecting removes the local entry from the cloud and switches streaming off in the
    // settings.
    assertEquals( 0, Fixtures.media( cloud, Fixtures.EMAIL, "local" ).size() );
    assertFalse( StaticAudioBox.getPropertyBool( "fm.audiobox.stream.enabled" ) );
  }

  @Test
  public void e_theTrayMenuAndIcon() throws Exception {
    // The tray item's first MenuDetect listener is taken as the TrayIconListener; its private menu
    // field gives the TrayIconMenu, whose own private menu field gives the SWT Menu.
    TrayIconListener listener = ui( () -> (TrayIconListener) GUIApplication.getTrayItem().getListeners( SWT.MenuDetect )[0] );
    Field menuField = TrayIconListener.class.getDeclaredField( "menu" );
    menuField.setAccessible( true );
    TrayIconMenu trayMenu = (TrayIconMenu) menuField.get( listener );
    Field itemsField = TrayIconMenu.class.getDeclaredField( "menu" );
    itemsField.setAccessible( true );
    Menu menu = (Menu) itemsField.get( trayMenu );
    // Items are addressed by index: 0 shows the window, 6 toggles logging and 8 exits, as the
    // steps below check.
    MenuItem[] items = ui( () -> menu.getItems() );

    // logger toggle: level, setting and label together
    click( items[6] );
    // Once verbose logging is on, the item's label turns to the disable text.
    Fixtures.waitFor( "verbose logging", 10, () -> Texts.disable_logger_menu_label.equals( ui( () -> items[6].getText() ) ) );
    assertEquals( Level.INFO, ( (Logger) LoggerFactory.getLogger( "fm.audiobox" ) ).getLevel() );
    assertTrue( new String( Files.readAllBytes( settings().toPath() ) ).contains( "fm.audiobox.verbose-logger=true" ) );

    // show window
    ui( () -> {
      // The shell is hidden first so that showing it can be seen.
      GUIApplication.getShell().setVisible( false );
      return null;
    } );
    click( items[0] );
    Fixtures.waitFor( "the window", 10, () -> ui( () -> GUIApplication.getShell().isVisible() ) );

    // a second window, in front while the shell is asked for, then closed: the application goes on
    Shell second = ui( () -> {
      Shell shell = new Shell( GUIApplication.getDisplay() );
      shell.open();
      shell.forceActive();
      return shell;
    } );
    // The wait checks that getShell returns the new shell once it is in front.
    Fixtures.waitFor( "the second window in front", 10, () -> ui( () -> GUIApplication.getShell() == second ) );
    ui( () -> {
      second.dispose();
      return null;
    } );
    // Half a second gives any shutdown caused by the dispose time to happen before the thread is
    // checked.
    Thread.sleep( 500 );
    assertTrue( uiThread.isAlive() );

    // syncing and idle tooltips, the socket state
    IAbxApplication.getApplication().notifySyncing( null );
    assertEquals( Texts.application_is_syncing, ui( () -> GUIApplication.getTrayItem().getToolTipText() ) );
    IAbxApplication.getApplication().notifyIdling( null );
    assertEquals( Texts.application_stopped_syncing, ui( () -> GUIApplication.getTrayItem().getToolTipText() ) );
    IAbxApplication.getApplication().notifySocketState( false );
    // After a socket-down notice, the tray tip shows the network problem title.
    assertTrue( trayTip(), trayTip().contains( Texts.error_network_problem_title ) );

    // exit while logged in asks first; NO keeps the application
    click( items[8] );
    // NO keeps the application: half a second later the thread is alive and the shell not
    // disposed.
    answer( false );
    Thread.sleep( 500 );
    assertTrue( uiThread.isAlive() );
    assertFalse( ui( () -> GUIApplication.getShell().isDisposed() ) );
  }

  @Test
  public void f_theFooterChecksForUpdates() throws Exception {
    // nothing newer, said because asked
    click( find( Link.class, "<a>" + Texts.check_updates_menu_label + "</a>" ) );
    // Passes once a message box has appeared and closed; a box with one button gets that button
    // pressed.
    answer( true );
  }

  @Test
  public void g_disconnectingLogsOutAndTabsRefuseAnAccountWithoutPermission() throws Exception {
    click( find( Button.class, Texts.cancel_button ) );
    answer( true );
    // The logout must also remove the email from the saved settings file.
    Fixtures.waitFor( "the logout", 10, () -> !StaticAudioBox.isLogged() && errorMessage().equals( Texts.logut_ok ) );
    assertFalse( new String( Files.readAllBytes( settings().toPath() ) ).contains( Fixtures.EMAIL ) );

    login( "none@example.com" );
    // A second login must not open another main window.
    assertEquals( "one main window", 1, all( TabFolder.class, null ).size() );
    TabFolder tabs = find( TabFolder.class, null );
    // Tabs 1 and 2 are selected in a posted task with a hand-built Selection event that carries
    // the item and display; each must raise a box and leave the selection on tab 0.
    for ( int tab = 1; tab <= 2; tab++ ) {
      final int index = tab;
      GUIApplication.getDisplay().asyncExec( () -> {
        tabs.setSelection( index );
        Event event = new Event();
        event.item = tabs.getItem( index );
        event.display = tabs.getDisplay();
        tabs.notifyListeners( SWT.Selection, event );
      } );
      answer( true );
      assertEquals( 0, (int) ui( () -> tabs.getSelectionIndex() ) );
    }
  }
}
