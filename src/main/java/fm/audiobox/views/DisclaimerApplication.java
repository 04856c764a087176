/*
 * Builds and opens the first-run window: the disclaimer text above Decline and Accept buttons.
 * Decline closes the application. Accept stores the acceptance, saves the settings and disposes
 * the window. It then claims the single-instance port and starts the main application, or shows an
 * error and closes if another instance holds the port.
 */
package fm.audiobox.views;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.IAbxApplication.MSG_TYPE;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.i18n.Texts;
import fm.audiobox.instance.InstanceManager;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First-run window: the disclaimer must be accepted before the main window opens.
 */
public class DisclaimerApplication {

  private static final Logger log = LoggerFactory.getLogger( DisclaimerApplication.class );

  public static Shell create() {
    final Shell shell = new Shell( GUIApplication.getDisplay(), SWT.TITLE | SWT.CLOSE );
    shell.setText( Texts.disclaimer_title );
    shell.setImages( GUIApplication.getShellIcons( GUIApplication.getDisplay() ) );
    // Two equal columns: the text spans both, and the two buttons share one row.
    shell.setLayout( new GridLayout( 2, true ) );

    Text text = new Text( shell, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL );
    text.setText( Texts.disclaimer_text );
    GridData textData = new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 );
    // Size hints in pixels; pack below sizes the window around them.
    textData.widthHint = 400;
    textData.heightHint = 260;
    text.setLayoutData( textData );

    Button decline = new Button( shell, SWT.PUSH );
    decline.setText( Texts.disclaimer_decline );
    decline.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
    decline.addListener( SWT.Selection, new Listener() {
      public void handleEvent( Event event ) {
        IAbxApplication.getApplication().close();
      }
    } );

    Button accept = new Button( shell, SWT.PUSH );
    accept.setText( Texts.disclaimer_accept );
    accept.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
    accept.addListener( SWT.Selection, new Listener() {
      public void handleEvent( Event event ) {
        // Stored as "true", so getPropertyBool on this key reads true.
        StaticAudioBox.setProperty( "fm.audiobox.disclaimer_1", String.valueOf( true ) );
        try {
          StaticAudioBox.saveSettings();
        } catch ( IOException e ) {
          // A failed save is only logged; the flow still goes on to start the application.
          log.error( "Cannot save settings", e );
        }
        // disposed first, so start() opens the main window in place of this one
        shell.dispose();
        // The instance is registered only after acceptance, so a declined disclaimer never takes
        // the port.
        if ( InstanceManager.registerInstance() != InstanceManager.Status.OK ) {
          IAbxApplication.getApplication().notifyMessage( Texts.application_already_running, true, MSG_TYPE.ERROR );
          IAbxApplication.getApplication().close();
          return;
        }
        IAbxApplication.getApplication().start();
      }
    } );
    // Enter presses Accept.
    shell.setDefaultButton( accept );

    shell.pack();
    // Centred after pack, once the window's size is known.
    GUIApplication.center( shell );
    shell.open();
    return shell;
  }
}
