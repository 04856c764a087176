/*
 * Builds and runs the client's main tabbed window with SWT. The window has a logo header, an
 * account tab, an upload tab, a stream tab, a red message line and a footer. draw builds every
 * widget once and wires listeners that write settings through StaticAudioBox, save them, and start
 * or stop the upload and stream services while a session is active. executeLogin is the shared
 * login path, used both by the connect button and by the automatic login that draw queues at its
 * end. The message label and the four account overview labels are static fields assigned in draw,
 * so the static helpers showMessage, hideMessage, printDataUser and blankDataUser need draw to
 * have run first; each posts its work to the UI thread and returns early once the display is
 * disposed.
 */
package fm.audiobox.views;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.IAbxApplication.MSG_TYPE;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.Error;
import fm.audiobox.core.models.User;
import fm.audiobox.i18n.Texts;
import fm.audiobox.services.IService.ServiceType;
import fm.audiobox.services.StreamerService;
import fm.audiobox.services.UploaderService;
import fm.audiobox.services.jobs.itunes.iTunesSimpleParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import swing2swt.layout.BorderLayout;

public class TabbedApplication {
	/**
	 * Shared logger; the disconnect handler writes to it when saving settings fails.
	 */
	private static Logger log = LoggerFactory.getLogger(TabbedApplication.class);
	/**
	 * Top level composite, contains all the widgets
	 */
	private Composite composite;
	/**
	 * Label used to show error messages in different zone of the view
	 */
	private static Label lblErrorMessages;
	/**
	 * Credential fields, filled from the stored settings in draw; executeLogin disables them after
	 * a successful login and the disconnect handler enables them again.
	 */
	private Text emailText;
	private Text passwordText;
	/**
	 * Disconnect starts disabled and connect enabled; executeLogin and the disconnect handler
	 * always flip the two together, so exactly one of them is enabled after either runs.
	 */
	private Button btnDisconnectAccount;
	private Button btnConnectAccount;
	/**
	 * Account overview value labels. They are static like lblErrorMessages so the static
	 * printDataUser and blankDataUser can reach them, and each draw call reassigns them to the
	 * newest view's widgets.
	 */
	private static Label realName;
	private static Label mediaFileCount;
	private static Label playlistsCount;
	private static Label totalPlaysCount;

	/**
	 * Kept as fields so the tab selection listener can compare the selected item against them;
	 * they are assigned later in draw than the listener is added, which works because the listener
	 * reads them only when an event fires.
	 */
	private TabItem syncTabItem;
	private TabItem myCloudTabItem;

	/**
	 * Create a new TabbedApplication view instance.<br>
	 * View is created and instantiated, but the <code>draw()</code> method must<br>
	 * be called to display it. Calling <code>create()</code> method, view will be <br>
	 * created and drawn together.
	 * @param shell
	 * @see TabbedApplication#create()
	 */
	public TabbedApplication(Shell shell) {
		// Only the empty top-level composite is created here; no child widget exists until draw
		// runs.
		this.composite = new Composite(shell, SWT.NONE);
	}
	
	/**
	 * Create a new TabbedApplication view and draw it.
	 * @return The new view created.
	 */
	public static TabbedApplication create() {
		// Draws on the application's shared shell with hideWindow false, so a queued automatic
		// login leaves the window visible.
		TabbedApplication view = new TabbedApplication(GUIApplication.getShell());
		view.draw(false);
		return view;
	}

	/**
	 * Drawing method. Builds the widgets of the view and, if credentials are stored,
	 * starts an automatic login.
	 * @param hideWindow if true the application window is hidden after the automatic login
	 */
	public void draw(final boolean hideWindow) {
		// SWT widgets must be created on the display's UI thread, so draw must be called from that
		// thread.
		Display display = GUIApplication.getDisplay();

		// Top level composite
		Composite wrapper = this.composite;
		// The wrapper uses BorderLayout itself: the header goes in NORTH, the main content in
		// CENTER and the footer in SOUTH.
		wrapper.setLayoutData(BorderLayout.CENTER);
		wrapper.setLayout(new BorderLayout(0, 0));
		
			/* North Navigation */
			/* ================ */
			Composite header = new Composite(this.composite, SWT.NONE);
			header.setLayoutData(BorderLayout.NORTH);
			// The logo wrapper and canvas below use the same white, so the header shows as one
			// white band.
			header.setBackground(new Color(display, 255, 255, 255));
			header.setLayout(new FormLayout());
			
			Label headerSeparator = new Label(header, SWT.HORIZONTAL | SWT.SEPARATOR);
			FormData fd_headerSeparator = new FormData();
			// The separator is pinned to the header's bottom edge across its full width, and the
			// logo wrapper aligns its left and right edges to it.
			fd_headerSeparator.bottom = new FormAttachment(100);
			fd_headerSeparator.right = new FormAttachment(100);
			fd_headerSeparator.left = new FormAttachment(0);
			headerSeparator.setLayoutData(fd_headerSeparator);
			
			Composite logoWrapper = new Composite(header, SWT.NONE);
			logoWrapper.setLayout(new FillLayout(SWT.HORIZONTAL));
			FormData fd_logoWrapper = new FormData();
			// Preferred size of 80 by 430 pixels for the logo area, which also fills the header
			// from top to bottom.
			fd_logoWrapper.height = 80;
			fd_logoWrapper.width = 430;
			fd_logoWrapper.left = new FormAttachment(headerSeparator, 0, SWT.LEFT);
			fd_logoWrapper.right = new FormAttachment(headerSeparator, 0, SWT.RIGHT);
			fd_logoWrapper.bottom = new FormAttachment(100);
			fd_logoWrapper.top = new FormAttachment(0);
			logoWrapper.setLayoutData(fd_logoWrapper);
			logoWrapper.setBackground(new Color(display, 255, 255, 255));
			
			Canvas logo = new Canvas(logoWrapper, SWT.NONE);
			logo.setBackground(new Color(display, 255, 255, 255));
			// The logo is read through GUIApplication from the icons resource and drawn as the
			// canvas background image.
			logo.setBackgroundImage(new Image(display, GUIApplication.getResourceAsStream("icons/abxdesktop.jpg")));

			
			/* Main Content */
			/* ============ */
			Composite mainComposite = new Composite(wrapper, SWT.NONE);
			mainComposite.setLayoutData(BorderLayout.CENTER);
			// The main content holds the tab folder in CENTER and the message line in NORTH, which
			// is added after the tabs.
			mainComposite.setLayout(new BorderLayout(0, 0));
			
			/* Tabs */
			/* ==== */
			final TabFolder tabFolder = new TabFolder(mainComposite, SWT.NONE);
			tabFolder.setLayoutData(BorderLayout.CENTER);
			
			// Listener that keeps the user out of tabs whose permission is disabled
			tabFolder.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The checks run only while logged in; when logged out, any tab can be opened.
					// On a denied tab the folder snaps back to index 0, the account tab. The error
					// is posted with asyncExec so it is shown after this selection handler
					// returns.
					if (StaticAudioBox.isLogged()) {
						// The upload tab, held in syncTabItem, requires the cloud permission.
						if (e.item == syncTabItem && !StaticAudioBox.getCurrentUser().getPermissions().isCloud()) {
							e.display.asyncExec(new Runnable() {
								@Override
								public void run() {
									IAbxApplication.getApplication().notifyMessage(Texts.error_cloud_is_not_enabled, true, MSG_TYPE.ERROR);
								}
							});
							tabFolder.setSelection(0);
						} else if (e.item == myCloudTabItem && !StaticAudioBox.getCurrentUser().getPermissions().isLocal()) {
							e.display.asyncExec(new Runnable() {
								@Override
								public void run() {
									IAbxApplication.getApplication().notifyMessage(Texts.error_stream_is_not_enabled, true, MSG_TYPE.ERROR);
								}
							});
							tabFolder.setSelection(0);
						}
					}
				}
			});
			
				/* Account Tab Item */
				/* =============== */
				TabItem accountTabItem = new TabItem(tabFolder, SWT.NONE);
				accountTabItem.setText(Texts.account_tab_label);
				
				// Each tab's content is created as a child of the folder and then bound to its
				// item with setControl.
				Composite accountComposite = new Composite(tabFolder, SWT.NONE);
				accountTabItem.setControl(accountComposite);
				accountComposite.setLayout(new FormLayout());
				
				// Widgets
				Label lblEmail = new Label(accountComposite, SWT.NONE);
				FormData fd_lblEmail = new FormData();
				lblEmail.setLayoutData(fd_lblEmail);
				lblEmail.setText(Texts.email_label);
				
				emailText = new Text(accountComposite, SWT.BORDER);
				// The email label sits 3 px below the email text's top and 6 px to its left, so it
				// follows that field wherever it moves.
				fd_lblEmail.top = new FormAttachment(emailText, 3, SWT.TOP);
				fd_lblEmail.right = new FormAttachment(emailText, -6);
				FormData fd_emailText = new FormData();
				fd_emailText.right = new FormAttachment(100, -10);
				emailText.setLayoutData(fd_emailText);
				emailText.setToolTipText(Texts.email_text_tooltip);
				// Both fields start from the stored credentials, which the disconnect handler sets
				// to empty strings; the automatic login at the end of draw reads the same stored
				// values.
				emailText.setText(StaticAudioBox.getEmail());
				
				Label lblPassword = new Label(accountComposite, SWT.NONE);
				FormData fd_lblPassword = new FormData();
				fd_lblPassword.right = new FormAttachment(lblEmail, 0, SWT.RIGHT);
				lblPassword.setLayoutData(fd_lblPassword);
				lblPassword.setText(Texts.password_label);
				
				passwordText = new Text(accountComposite, SWT.BORDER);
				fd_lblPassword.top = new FormAttachment(passwordText, 3, SWT.TOP);
				// The email text has no top attachment. Its bottom sits 12 px above the password
				// text and its left edge aligns with it, so the password field's fixed offsets
				// from the top and left place both rows.
				fd_emailText.bottom = new FormAttachment(passwordText, -12);
				fd_emailText.left = new FormAttachment(passwordText, 0, SWT.LEFT);
				FormData fd_passwordText = new FormData();
				fd_passwordText.top = new FormAttachment(0, 52);
				fd_passwordText.right = new FormAttachment(100, -10);
				fd_passwordText.left = new FormAttachment(0, 164);
				passwordText.setLayoutData(fd_passwordText);
				passwordText.setToolTipText(Texts.password_text_tooltip);
				// The echo char masks the password on screen; getText still returns the typed
				// value.
				passwordText.setEchoChar('*');
				passwordText.setText(StaticAudioBox.getPassword());
				
				Label contentSeparator = new Label(accountComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
				FormData fd_contentSeparator = new FormData();
				fd_contentSeparator.bottom = new FormAttachment(0, 92);
				fd_contentSeparator.top = new FormAttachment(0, 90);
				fd_contentSeparator.left = new FormAttachment(0);
				fd_contentSeparator.right = new FormAttachment(100);
				contentSeparator.setLayoutData(fd_contentSeparator);
				
				Composite accountActionsComposite = new Composite(accountComposite, SWT.NONE);
				FormData fd_accountActionsComposite = new FormData();
				fd_accountActionsComposite.left = new FormAttachment(0, 3);
				fd_accountActionsComposite.right = new FormAttachment(100);
				fd_accountActionsComposite.bottom = new FormAttachment(100);
				// The actions area starts 110 px from the top, below the separator drawn between
				// 90 and 92 px, and fills the rest of the tab.
				fd_accountActionsComposite.top = new FormAttachment(0, 110);
				accountActionsComposite.setLayoutData(fd_accountActionsComposite);
				accountActionsComposite.setLayout(new FormLayout());
				
				// Widgets
				btnConnectAccount = new Button(accountActionsComposite, SWT.NONE);
				FormData fd_btnConnectAccount = new FormData();
				fd_btnConnectAccount.bottom = new FormAttachment(100);
				fd_btnConnectAccount.right = new FormAttachment(100, -183);
				btnConnectAccount.setLayoutData(fd_btnConnectAccount);
				btnConnectAccount.setText(Texts.login_button);
				btnConnectAccount.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						// Any previous message is cleared first; a validation error below replaces
						// it.
						hideMessage();
						
						String email = emailText.getText();
						String pwd = passwordText.getText();
						// Input counts as missing when it is blank after trimming, so an email of
						// three spaces is rejected and no login is tried. Values that pass are
						// stored untrimmed.
						if(email.trim().equals("") || pwd.trim().equals("")){
							showMessage(Texts.error_fill_all_fields);
						}else {
							// executeLogin never reads the text fields, so the entered values must
							// be stored in StaticAudioBox before it is called.
							StaticAudioBox.setEmail(email);
							StaticAudioBox.setPassword(pwd);
							// Runs synchronously inside this handler; the logged-in tooltip is
							// shown only if a session is active once it returns.
							executeLogin(false);
							if (StaticAudioBox.isLogged()) {
								IAbxApplication.getApplication().showToolTipNotification(
										Texts.tooltip_title_loggedin, 
										Texts.get(Texts.tooltip_description_loggedin, StaticAudioBox.getCurrentUser().getEmail()), true);
							}
						}
					}
				});
				
				btnDisconnectAccount = new Button(accountActionsComposite, SWT.NONE);
				FormData fd_btnDisconnectAccount = new FormData();
				fd_btnDisconnectAccount.right = new FormAttachment(100);
				btnDisconnectAccount.setLayoutData(fd_btnDisconnectAccount);
				btnDisconnectAccount.setText(Texts.cancel_button);
				// Stays disabled until executeLogin enables it after a successful login.
				btnDisconnectAccount.setEnabled(false);
				btnDisconnectAccount.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						// Confirmation is asked only when a session is active; when logged out,
						// the handler goes straight to clearing the credentials. Any answer other
						// than YES, including closing the dialog, aborts with no change.
						if (StaticAudioBox.isLogged()) {
							Shell shell = event.display.getActiveShell();
							MessageBox dialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
							dialog.setText("AudioBox.fm Desktop");
							dialog.setMessage(Texts.disconnecting_account);
							int returnCode = dialog.open();
		
							if (returnCode != SWT.YES)
								return;
						}
						
						// This text is replaced by the logout-done message a few steps below.
						showMessage(Texts.login_disconnect);
						// Running services are destroyed first, then the session is ended.
						StaticAudioBox.destroyApplication();
						StaticAudioBox.logout();

						// Stored credentials are blanked and saved, so a later draw finds empty
						// values and skips its automatic login. Save failures are only logged, and
						// the logout still completes.
						StaticAudioBox.setEmail("");
						StaticAudioBox.setPassword("");
						try {
							StaticAudioBox.saveSettings();
						} catch (FileNotFoundException e) {
							log.error("Failed saving settings file", e);
						} catch (IOException e) {
							log.error("Failed saving settings file", e);
						}
						
						// Restores the logged-out state that executeLogin set: connect enabled,
						// disconnect disabled, overview blank and credential fields editable.
						btnDisconnectAccount.setEnabled(false);
						btnConnectAccount.setEnabled(true);
						showMessage(Texts.logut_ok);
						blankDataUser();
						
						emailText.setEnabled(true);
						passwordText.setEnabled(true);
						
						IAbxApplication.getApplication().showToolTipNotification(
								Texts.tooltip_title_loggedout,
								Texts.tooltip_description_loggedout, true);
					}
				});
				
				// This check box is hidden but still anchors the layout: the disconnect button's
				// bottom and the overview group's left edge attach to it.
				Button btnStartAtLogin = new Button(accountActionsComposite, SWT.CHECK);
				fd_btnDisconnectAccount.bottom = new FormAttachment(btnStartAtLogin, 0, SWT.BOTTOM);
				btnStartAtLogin.setVisible(false);
				FormData fd_btnStartAtLogin = new FormData();
				fd_btnStartAtLogin.bottom = new FormAttachment(100);
				fd_btnStartAtLogin.left = new FormAttachment(0);
				fd_btnStartAtLogin.right = new FormAttachment(0, 181);
				btnStartAtLogin.setLayoutData(fd_btnStartAtLogin);
				btnStartAtLogin.setText(Texts.automatic_startup_label);
				
				Composite overviewComposite = new Composite(accountActionsComposite, SWT.NONE);
				overviewComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
				FormData fd_overviewComposite = new FormData();
				// The overview fills the actions area from its top down to 6 px above the connect
				// button. It spans from the hidden check box's left edge to the disconnect
				// button's right edge.
				fd_overviewComposite.bottom = new FormAttachment(btnConnectAccount, -6);
				fd_overviewComposite.right = new FormAttachment(btnDisconnectAccount, 0, SWT.RIGHT);
				fd_overviewComposite.left = new FormAttachment(btnStartAtLogin, 0, SWT.LEFT);
				fd_overviewComposite.top = new FormAttachment(0, 0);
				overviewComposite.setLayoutData(fd_overviewComposite);
				
				Group grpAccountOverview = new Group(overviewComposite, SWT.NONE);
				grpAccountOverview.setText(Texts.grpAccountOverview_text);
				grpAccountOverview.setLayout(new FormLayout());
				
				Label lblRealName = new Label(grpAccountOverview, SWT.RIGHT);
				FormData fd_lblRealName = new FormData();
				// The overview rows stack from the real name caption. Each caption is left-aligned
				// with it and placed 5 or 6 px below the row above. Each value label sits on its
				// caption's row and stretches to 10 px from the group's right edge.
				fd_lblRealName.top = new FormAttachment(0, 15);
				fd_lblRealName.left = new FormAttachment(0, 80);
				lblRealName.setLayoutData(fd_lblRealName);
				lblRealName.setAlignment(SWT.RIGHT);
				lblRealName.setText(Texts.lblRealName_text);
				
				realName = new Label(grpAccountOverview, SWT.NONE);
				FormData fd_realName = new FormData();
				fd_realName.top = new FormAttachment(lblRealName, 0, SWT.TOP);
				fd_realName.left = new FormAttachment(lblRealName, 19);
				realName.setLayoutData(fd_realName);
				
				Label lblMediaFileCount = new Label(grpAccountOverview, SWT.NONE);
				FormData fd_lblMediaFileCount = new FormData();
				fd_lblMediaFileCount.top = new FormAttachment(lblRealName, 5);
				fd_lblMediaFileCount.left = new FormAttachment(lblRealName, 0, SWT.LEFT);
				lblMediaFileCount.setLayoutData(fd_lblMediaFileCount);
				lblMediaFileCount.setAlignment(SWT.RIGHT);
				lblMediaFileCount.setText(Texts.lblMediaFileCount_text);
				
				mediaFileCount = new Label(grpAccountOverview, SWT.NONE);
				// The real name value's right edge follows the media count value, which is tied to
				// the group's right side.
				fd_realName.right = new FormAttachment(mediaFileCount, 0, SWT.RIGHT);
				FormData fd_mediaFileCount = new FormData();
				fd_mediaFileCount.left = new FormAttachment(lblMediaFileCount, 15);
				fd_mediaFileCount.right = new FormAttachment(100, -10);
				fd_mediaFileCount.top = new FormAttachment(lblMediaFileCount, 0, SWT.TOP);
				mediaFileCount.setLayoutData(fd_mediaFileCount);
				
				Label lblPlaylistsCount = new Label(grpAccountOverview, SWT.NONE);
				FormData fd_lblPlaylistsCount = new FormData();
				fd_lblPlaylistsCount.top = new FormAttachment(lblMediaFileCount, 5);
				fd_lblPlaylistsCount.left = new FormAttachment(lblRealName, 0, SWT.LEFT);
				lblPlaylistsCount.setLayoutData(fd_lblPlaylistsCount);
				lblPlaylistsCount.setAlignment(SWT.RIGHT);
				lblPlaylistsCount.setText(Texts.lblPlaylistsCount_text);
				
				playlistsCount = new Label(grpAccountOverview, SWT.NONE);
				FormData fd_playlistsCount = new FormData();
				fd_playlistsCount.left = new FormAttachment(lblPlaylistsCount, 29);
				fd_playlistsCount.right = new FormAttachment(100, -10);
				fd_playlistsCount.top = new FormAttachment(lblPlaylistsCount, 0, SWT.TOP);
				playlistsCount.setLayoutData(fd_playlistsCount);
				
				Label lblTotalPlayCount = new Label(grpAccountOverview, SWT.NONE);
				FormData fd_lblTotalPlayCount = new FormData();
				fd_lblTotalPlayCount.top = new FormAttachment(lblPlaylistsCount, 6);
				fd_lblTotalPlayCount.left = new FormAttachment(lblRealName, 0, SWT.LEFT);
				lblTotalPlayCount.setLayoutData(fd_lblTotalPlayCount);
				lblTotalPlayCount.setAlignment(SWT.RIGHT);
				lblTotalPlayCount.setText(Texts.lblTotalPlayCount_text);
				
				totalPlaysCount = new Label(grpAccountOverview, SWT.NONE);
				FormData fd_totalPlaysCount = new FormData();
				fd_totalPlaysCount.left = new FormAttachment(lblTotalPlayCount, 17);
				fd_totalPlaysCount.right = new FormAttachment(100, -10);
				fd_totalPlaysCount.top = new FormAttachment(lblTotalPlayCount, 0, SWT.TOP);
				totalPlaysCount.setLayoutData(fd_totalPlaysCount);
		
				
				/* Cloud Tab Item */
				/* ============== */
				syncTabItem = new TabItem(tabFolder, SWT.NONE);
				syncTabItem.setText(Texts.upload_tab_label);
				Composite syncComposite = new Composite(tabFolder, SWT.NONE);
				syncTabItem.setControl(syncComposite);
				syncComposite.setLayout(new BorderLayout(5, 5));
				
				Composite syncSouthComposite = new Composite(syncComposite, SWT.NONE);
				syncSouthComposite.setLayoutData(BorderLayout.SOUTH);
				syncSouthComposite.setLayout(new FormLayout());
				
				Composite syncContentComposite = new Composite(syncComposite, SWT.NONE);
				syncContentComposite.setLayoutData(BorderLayout.CENTER);
				syncContentComposite.setLayout(new FormLayout());
				
				// Widgets
				Label cloudFolderExplainationLabel = new Label(syncContentComposite, SWT.NONE);
				FormData fd_cloudFolderExplainationLabel = new FormData();
				fd_cloudFolderExplainationLabel.top = new FormAttachment(0, 10);
				fd_cloudFolderExplainationLabel.left = new FormAttachment(0, 10);
				fd_cloudFolderExplainationLabel.bottom = new FormAttachment(0, 70);
				fd_cloudFolderExplainationLabel.right = new FormAttachment(0, 564);
				cloudFolderExplainationLabel.setLayoutData(fd_cloudFolderExplainationLabel);
				cloudFolderExplainationLabel.setText(Texts.cloud_folder_explaination_label);
				
				// Created before the combo and buttons because listeners wired below capture it;
				// its position is set only after them, since it attaches to the select button.
				final Label lblNoFolderSelectedCloud = new Label(syncContentComposite, SWT.NONE);
				
				final Combo combo_service_types_upload = new Combo(syncContentComposite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
				FormData fd_switchServiceUpload = new FormData();
				fd_switchServiceUpload.top = new FormAttachment(cloudFolderExplainationLabel, 6);
				fd_switchServiceUpload.left = new FormAttachment(0, 10);
				fd_switchServiceUpload.right = new FormAttachment(0, 410);
				combo_service_types_upload.setLayoutData(fd_switchServiceUpload);
				
				Button selectCloudFolderButton = new Button(syncContentComposite, SWT.NONE);
				FormData fd_selectCloudFolderButton = new FormData();
				fd_selectCloudFolderButton.top = new FormAttachment(combo_service_types_upload, 6);
				fd_selectCloudFolderButton.left = new FormAttachment(0, 10);
				selectCloudFolderButton.setLayoutData(fd_selectCloudFolderButton);
				selectCloudFolderButton.setText(Texts.select_cloud_folder_button);
				
				Button autoDetectITunesFileUpload_btn = new Button(syncContentComposite, SWT.NONE);
				FormData fd_autoDetectITunesFileUpload = new FormData();
				fd_autoDetectITunesFileUpload.top = new FormAttachment(combo_service_types_upload, 6);
				fd_autoDetectITunesFileUpload.left = new FormAttachment(0, 150);
				autoDetectITunesFileUpload_btn.setLayoutData(fd_autoDetectITunesFileUpload);
				autoDetectITunesFileUpload_btn.setText(Texts.auto_detect_button_label);
				
				// Fills the combo from ServiceType and preselects the stored upload type. The
				// stored name must match a ServiceType constant exactly, since valueOf throws on
				// any other string.
				configureListenersCombo(combo_service_types_upload, autoDetectITunesFileUpload_btn, ServiceType.valueOf(StaticAudioBox.getUploadServiceType()));
				configureAutoDetectITunesFileButtonUploader(autoDetectITunesFileUpload_btn, lblNoFolderSelectedCloud);
				
				selectCloudFolderButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						String file_or_folder = null;
						// The combo's current choice decides the dialog: the itunes type opens a
						// file chooser, and any other type opens a directory chooser. The stored
						// repository seeds the dialog's file name or filter path.
						ServiceType serviceType = getServiceTypeFromCombo(combo_service_types_upload);

						if (serviceType == ServiceType.itunes) {
							// Select a XML file
							FileDialog fd = new FileDialog(GUIApplication.getShell(), SWT.OPEN);
							fd.setFileName(StaticAudioBox.getProperty("fm.audiobox.upload.repository"));
							fd.setText(Texts.select_cloud_folder_button);
							file_or_folder = fd.open();
						} else {
							// Select a folder
							DirectoryDialog dd = new DirectoryDialog(GUIApplication.getShell());
							dd.setFilterPath(StaticAudioBox.getProperty("fm.audiobox.upload.repository"));
							dd.setMessage("");
							dd.setText(Texts.select_cloud_folder_button);
							file_or_folder = dd.open();
						}
						

						// A null result means the dialog was cancelled; no setting, label or
						// service changes in that case.
						if (file_or_folder != null) {
							// Type, path and enabled flag are written together and saved. The
							// uploader is started only with an active session, and any error it
							// returns is shown in the message line.
							StaticAudioBox.setProperty("fm.audiobox.upload.service-type", serviceType.toString());
							StaticAudioBox.setProperty("fm.audiobox.upload.repository", file_or_folder);
							StaticAudioBox.setProperty("fm.audiobox.upload.enabled", String.valueOf(Boolean.TRUE));
							lblNoFolderSelectedCloud.setText(file_or_folder);
							saveSettings();
							if (StaticAudioBox.isLogged()) {
								Error error = StaticAudioBox.initUploader(StaticAudioBox.getCloudPlaylist());
								if (error != null)
									showMessage(error.getMessage());
							}
						}
					}
				});
				
				Button unselectCloudFolderButton = new Button(syncContentComposite, SWT.NONE);
				unselectCloudFolderButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Any answer other than YES leaves the folder selected.
						int result = IAbxApplication.getApplication().notifyQuestion(Texts.confirm_clear_selected_folder, SWT.ICON_WARNING | SWT.YES | SWT.NO);
						if (result != SWT.YES) return;
						
						// The uploader stops first, so it does not write its database again once
						// removed; the file is found through the repository property cleared below.
						if (StaticAudioBox.isLogged()) StaticAudioBox.destroyUploader();
						StaticAudioBox.removeDatabaseFile(StaticAudioBox.getProperty("fm.audiobox.upload.repository"), UploaderService.getDBFileName());
						
						// An empty type, an empty path and enabled false mark the upload side as
						// unconfigured; the label returns to the no-folder text.
						StaticAudioBox.setProperty("fm.audiobox.upload.service-type", "");
						StaticAudioBox.setProperty("fm.audiobox.upload.repository", "");
						StaticAudioBox.setProperty("fm.audiobox.upload.enabled", String.valueOf(Boolean.FALSE));
						
						lblNoFolderSelectedCloud.setText(Texts.no_cloud_folder_selected);
						saveSettings();
					}
				});
				FormData fd_unselectCloudFolderButton = new FormData();
				fd_unselectCloudFolderButton.top = new FormAttachment(combo_service_types_upload, 6);
				fd_unselectCloudFolderButton.right = new FormAttachment(100, -10);
				unselectCloudFolderButton.setLayoutData(fd_unselectCloudFolderButton);
				unselectCloudFolderButton.setText(Texts.unselect_cloud_folder_button);
				
				FormData fd_lblNoFolderSelectedCloud = new FormData();
				fd_lblNoFolderSelectedCloud.bottom = new FormAttachment(selectCloudFolderButton, 34, SWT.BOTTOM);
				fd_lblNoFolderSelectedCloud.right = new FormAttachment(combo_service_types_upload, 0, SWT.RIGHT);
				fd_lblNoFolderSelectedCloud.top = new FormAttachment(selectCloudFolderButton, 6);
				fd_lblNoFolderSelectedCloud.left = new FormAttachment(combo_service_types_upload, 0, SWT.LEFT);
				lblNoFolderSelectedCloud.setLayoutData(fd_lblNoFolderSelectedCloud);
				
				// The initial label reflects the saved state: the stored path when the enabled
				// flag is set, otherwise the no-folder text.
				boolean isCloudEnabled = StaticAudioBox.getPropertyBool("fm.audiobox.upload.enabled");
				if (isCloudEnabled) {
					lblNoFolderSelectedCloud.setText(StaticAudioBox.getProperty("fm.audiobox.upload.repository"));
				} else {
					lblNoFolderSelectedCloud.setText(Texts.no_cloud_folder_selected);
				}
		
				// Stream Tab Item
				// ==========
				myCloudTabItem = new TabItem(tabFolder, SWT.NONE);
				myCloudTabItem.setText(Texts.stream_tab_label);
				Composite myCloudComposite = new Composite(tabFolder, SWT.NONE);
				myCloudTabItem.setControl(myCloudComposite);
				myCloudComposite.setLayout(new BorderLayout(5, 5));
				
				Composite myCloudContentComposite = new Composite(myCloudComposite, SWT.NONE);
				myCloudContentComposite.setLayoutData(BorderLayout.CENTER);
				myCloudContentComposite.setLayout(new FormLayout());
				
				// Widgets
				Label localFolderExplainationLabel = new Label(myCloudContentComposite, SWT.NONE);
				FormData fd_localFolderExplainationLabel = new FormData();
				fd_localFolderExplainationLabel.bottom = new FormAttachment(0, 70);
				fd_localFolderExplainationLabel.right = new FormAttachment(100, -10);
				fd_localFolderExplainationLabel.top = new FormAttachment(0, 10);
				fd_localFolderExplainationLabel.left = new FormAttachment(0, 10);
				localFolderExplainationLabel.setLayoutData(fd_localFolderExplainationLabel);
				localFolderExplainationLabel.setText(Texts.local_folder_explaination_label);
				
				final Combo combo_service_types_stream = new Combo(myCloudContentComposite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
				FormData fd_switchServiceStream = new FormData();
				fd_switchServiceStream.top = new FormAttachment(localFolderExplainationLabel, 6);
				fd_switchServiceStream.left = new FormAttachment(0, 10);
				fd_switchServiceStream.right = new FormAttachment(0, 410);
				combo_service_types_stream.setLayoutData(fd_switchServiceStream);
				
				Button selectLocalFolderButton = new Button(myCloudContentComposite, SWT.NONE);
				FormData fd_selectLocalFolderButton = new FormData();
				fd_selectLocalFolderButton.top = new FormAttachment(combo_service_types_stream, 6);
				fd_selectLocalFolderButton.left = new FormAttachment(combo_service_types_stream, 0, SWT.LEFT);
				selectLocalFolderButton.setLayoutData(fd_selectLocalFolderButton);
				selectLocalFolderButton.setText(Texts.select_local_folder_button);
				
				Button autoDetectITunesFileStream_btn = new Button(myCloudContentComposite, SWT.NONE);
				FormData fd_autoDetectITunesFileStream = new FormData();
				fd_autoDetectITunesFileStream.top = new FormAttachment(combo_service_types_stream, 6);
				fd_autoDetectITunesFileStream.left = new FormAttachment(0, 150);
				autoDetectITunesFileStream_btn.setLayoutData(fd_autoDetectITunesFileStream);
				autoDetectITunesFileStream_btn.setText(Texts.auto_detect_button_label);
				
				// Same combo setup as the upload tab, preselecting the stored stream type under
				// the same valueOf rule.
				configureListenersCombo(combo_service_types_stream, autoDetectITunesFileStream_btn, ServiceType.valueOf(StaticAudioBox.getStreamServiceType()));
				
				Button unselectLocalFolderButton = new Button(myCloudContentComposite, SWT.NONE);
				// Created before the listeners so the auto-detect and select handlers can capture
				// it; it and the clear button are positioned further down.
				final Label lblNoFolderSelectedDesktop = new Label(myCloudContentComposite, SWT.NONE);
				
				// Listeners
				configureAutoDetectITunesFileButtonStreamer(autoDetectITunesFileStream_btn, lblNoFolderSelectedDesktop);
				
				selectLocalFolderButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						String file_or_folder = null;
						ServiceType serviceType = getServiceTypeFromCombo(combo_service_types_stream);

						// As on the upload tab, the itunes type picks a file and any other type
						// picks a directory, seeded with the stored stream repository.
						if (serviceType == ServiceType.itunes) {
							// Select a XML file
							FileDialog fd = new FileDialog(GUIApplication.getShell(), SWT.OPEN);
							fd.setFileName(StaticAudioBox.getProperty("fm.audiobox.stream.repository"));
							fd.setText(Texts.select_local_folder_button);
							file_or_folder = fd.open();
						} else {
							// Select a folder
							DirectoryDialog dd = new DirectoryDialog(GUIApplication.getShell());
							dd.setFilterPath(StaticAudioBox.getProperty("fm.audiobox.stream.repository"));
							dd.setMessage("");
							dd.setText(Texts.select_local_folder_button);
							file_or_folder = dd.open();
						}
						

						if (file_or_folder != null) {
							StaticAudioBox.setProperty("fm.audiobox.stream.service-type", serviceType.toString());
							StaticAudioBox.setProperty("fm.audiobox.stream.repository", file_or_folder);
							StaticAudioBox.setProperty("fm.audiobox.stream.enabled", String.valueOf(Boolean.TRUE));
							lblNoFolderSelectedDesktop.setText(file_or_folder);
							saveSettings();
							// With an active session, any running streamer is destroyed before a
							// new one is started on the local playlist; an error from initStreamer
							// appears in the message line.
							if (StaticAudioBox.isLogged()) {
								StaticAudioBox.destroyStreamer();
								Error error = StaticAudioBox.initStreamer(StaticAudioBox.getLocalPlaylist());
								if (error != null)
								showMessage(error.getMessage());
							}				
						}
					}
				});
				
				unselectLocalFolderButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						int result = IAbxApplication.getApplication().notifyQuestion(Texts.confirm_clear_selected_folder, SWT.ICON_WARNING | SWT.YES | SWT.NO);
						if (result != SWT.YES) return;
						
						// The streamer stops, and the stream folder and playlist are cleared,
						// before its database file is removed. That file is located through the
						// repository property, which must still hold the old path, so the
						// properties are blanked only afterwards.
						if (StaticAudioBox.isLogged()) StaticAudioBox.destroyStreamer();
						StaticAudioBox.clearStreamFolderAndPlaylist();
						
						StaticAudioBox.removeDatabaseFile(StaticAudioBox.getProperty("fm.audiobox.stream.repository"), StreamerService.getDBFileName());
						
						StaticAudioBox.setProperty("fm.audiobox.stream.service-type", "");
						StaticAudioBox.setProperty("fm.audiobox.stream.repository", "");
						StaticAudioBox.setProperty("fm.audiobox.stream.enabled", String.valueOf(Boolean.FALSE));
						lblNoFolderSelectedDesktop.setText(Texts.no_local_folder_selected);
						saveSettings();
					}
				});
				FormData fd_unselectLocalFolderButton = new FormData();
				fd_unselectLocalFolderButton.top = new FormAttachment(combo_service_types_stream, 6);
				fd_unselectLocalFolderButton.right = new FormAttachment(combo_service_types_stream, 0, SWT.RIGHT);
				unselectLocalFolderButton.setLayoutData(fd_unselectLocalFolderButton);
				unselectLocalFolderButton.setText(Texts.unselect_local_folder_button);
				
				FormData fd_lblNoFolderSelectedDesktop = new FormData();
				fd_lblNoFolderSelectedDesktop.bottom = new FormAttachment(selectLocalFolderButton, 34, SWT.BOTTOM);
				fd_lblNoFolderSelectedDesktop.right = new FormAttachment(combo_service_types_stream, 0, SWT.RIGHT);
				fd_lblNoFolderSelectedDesktop.top = new FormAttachment(selectLocalFolderButton, 6);
				fd_lblNoFolderSelectedDesktop.left = new FormAttachment(combo_service_types_stream, 0, SWT.LEFT);
				lblNoFolderSelectedDesktop.setLayoutData(fd_lblNoFolderSelectedDesktop);
				
				// The initial label shows the stored stream path when the enabled flag is set,
				// otherwise the no-folder text.
				boolean isLocalEnabled = StaticAudioBox.getPropertyBool("fm.audiobox.stream.enabled");
				if (isLocalEnabled) {
					lblNoFolderSelectedDesktop.setText(StaticAudioBox.getProperty("fm.audiobox.stream.repository"));
				} else {
					lblNoFolderSelectedDesktop.setText(Texts.no_local_folder_selected);
				}
				
		// The message line sits at the top of the main content, above the tabs.
		Composite messageComposite = new Composite(mainComposite, SWT.NONE);
		messageComposite.setLayoutData(BorderLayout.NORTH);
		messageComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
			lblErrorMessages = new Label(messageComposite, SWT.CENTER);
			lblErrorMessages.setAlignment(SWT.CENTER);
			lblErrorMessages.setForeground(new Color(display, 255, 0, 0));
			// Hidden until showMessage makes it visible.
			lblErrorMessages.setVisible(false);
			// The parent's FillLayout resizes the label when layout runs, so these bounds hold
			// only until then.
			lblErrorMessages.setBounds(0, 0, 100, 100);
	
		
		/* South Footer */
		/* ============ */
		Composite footer = new Composite(this.composite, SWT.NONE);
		footer.setLayoutData(BorderLayout.SOUTH);
		FillLayout fl_footer = new FillLayout(SWT.HORIZONTAL);
		// Footer children are spaced 4 px apart; inside, the FormLayout adds a 5 px bottom margin
		// and 5 px spacing.
		fl_footer.spacing = 4;
		footer.setLayout(fl_footer);
		
			Composite footerComposite = new Composite(footer, SWT.NONE);
			FormLayout fl_footerComposite = new FormLayout();
			fl_footerComposite.marginBottom = 5;
			fl_footerComposite.spacing = 5;
			footerComposite.setLayout(fl_footerComposite);
			
				Link updatesLink = new Link(footerComposite, SWT.NONE);
				FormData fd_updatesLink = new FormData();
				fd_updatesLink.left = new FormAttachment(0, 10);
				updatesLink.setLayoutData(fd_updatesLink);
				// The whole label is wrapped in one anchor, so the entire text is clickable; a
				// click requests an update check with the flag true.
				updatesLink.setText("<a>" + Texts.check_updates_menu_label + "</a>");
				updatesLink.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						IAbxApplication.checkForUpdates(true);
					}
				});
				updatesLink.setBounds(0, 0, 59, 14);
				
				Link aboutLink = new Link(footerComposite, SWT.NONE);
				// The updates link's top aligns with the about link, which is pinned to the
				// footer's top.
				fd_updatesLink.top = new FormAttachment(aboutLink, 0, SWT.TOP);
				FormData fd_aboutLink = new FormData();
				fd_aboutLink.left = new FormAttachment(updatesLink, 34);
				fd_aboutLink.top = new FormAttachment(0);
				aboutLink.setLayoutData(fd_aboutLink);
				aboutLink.setText(Texts.about_link);
				aboutLink.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						// For an SWT Link, event.text holds the clicked anchor's href, or its text
						// when the anchor has no href; that value is passed to navigate.
						IAbxApplication.getApplication().navigate(event.text);
					}
				});
				aboutLink.setBounds(0, 0, 59, 14);
				
				Label copyright = new Label(footerComposite, SWT.RIGHT);
				FormData fd_copyright = new FormData();
				fd_copyright.top = new FormAttachment(100, -13);
				fd_copyright.bottom = new FormAttachment(100);
				fd_copyright.right = new FormAttachment(100, -10);
				copyright.setLayoutData(fd_copyright);
				copyright.setFont(new Font(display, "Arial", 10, SWT.NONE));
				copyright.setForeground(new Color(display, 127, 127, 127));
				copyright.setBounds(0, 0, 59, 14);
				// The version shown comes from the client's configuration.
				copyright.setText("ver. " + StaticAudioBox.getAudioBox().getConfiguration().getVersion() + " - \u00a9 2013 - Example Labs");
		
		// Auto login if needed
		String usr = StaticAudioBox.getEmail();
		String pwd = StaticAudioBox.getPassword();
		// Automatic login needs both stored values to be non-empty; the disconnect handler clears
		// both.
		if (!usr.equals("") && !pwd.equals("")) {
			// Queued with asyncExec so it runs from the event loop after draw returns, once every
			// widget below exists and is laid out. The hideWindow flag is passed through to
			// executeLogin.
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					hideMessage();
					executeLogin(hideWindow);
				}
			});
		}

		// Default buttons
		wrapper.getShell().setDefaultButton(btnConnectAccount);
		
		// Layout del frame
		Point p = wrapper.getShell().getSize();
		// The wrapper takes the shell's width and its height less 30 px, then lays out its
		// children.
		wrapper.setSize(p.x, p.y-30);
		wrapper.layout();
	}
	
	/**
	 * Adds one item per ServiceType in values() order, so item index i is ServiceType.values()[i],
	 * which getServiceTypeFromCombo relies on. Item labels come from Texts keys built from
	 * service_type_ plus the constant name, so the itunes constant looks up service_type_itunes.
	 */
	private void configureListenersCombo(final Combo combo, final Button autoDetectBtn, ServiceType defaultSelection) {
		ServiceType[] types = ServiceType.values();
		for (int i = 0; i < types.length; i++) {
			combo.add(Texts.get("service_type_" + types[i].toString()), i);
		}
		
		if (defaultSelection != null) {
			// On this read-only combo, setText selects the item whose label matches; with a null
			// default, nothing is preselected.
			combo.setText(Texts.get("service_type_" + defaultSelection));
		}
		
		// Auto-detect is offered only for the itunes type. The listener re-evaluates this on each
		// change, and the statement after it sets the starting state.
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ServiceType serviceType = getServiceTypeFromCombo(combo);
				autoDetectBtn.setVisible(serviceType == ServiceType.itunes);
			}
		});
		
		autoDetectBtn.setVisible(defaultSelection == ServiceType.itunes);
	}
	
	/**
	 * Streamer variant of auto-detect. It asks iTunesSimpleParser.findITunesFile for a library
	 * file and asks the user to confirm the found path. On YES, it stores that path as the stream
	 * repository with the itunes type and saves the settings.
	 */
	private void configureAutoDetectITunesFileButtonStreamer(Button button, final Label lblNoFolderSelectedDesktop) {
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String file_or_folder = iTunesSimpleParser.findITunesFile();

				// When no file is found, a warning is shown and nothing changes; a NO answer also
				// changes nothing.
				if (file_or_folder == null) {
					IAbxApplication.getApplication().notifyMessage(Texts.no_itunes_file_found, true, MSG_TYPE.WARN);
				} else {
					String msg = Texts.get(Texts.ask_itunes_file_found, file_or_folder);
					int rsp = IAbxApplication.getApplication().notifyQuestion(msg, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					if (rsp == SWT.YES) {
						StaticAudioBox.setProperty("fm.audiobox.stream.service-type", ServiceType.itunes.toString());
						StaticAudioBox.setProperty("fm.audiobox.stream.repository", file_or_folder);
						StaticAudioBox.setProperty("fm.audiobox.stream.enabled", String.valueOf(Boolean.TRUE));
						lblNoFolderSelectedDesktop.setText(file_or_folder);
						saveSettings();
						if (StaticAudioBox.isLogged()) {
							// With an active session, the streamer is destroyed and started again
							// on the local playlist.
							StaticAudioBox.destroyStreamer();
							Error error = StaticAudioBox.initStreamer(StaticAudioBox.getLocalPlaylist());
							if (error != null) showMessage(error.getMessage());
						}				
					}
				}
			}
		});
	}
	
	/**
	 * Uploader variant of the same flow. It writes the fm.audiobox.upload.* settings and, when
	 * logged in, initialises the uploader on the cloud playlist.
	 */
	private void configureAutoDetectITunesFileButtonUploader(Button button, final Label lblNoFolderSelectedCloud) {
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String file_or_folder = iTunesSimpleParser.findITunesFile();

				if (file_or_folder == null) {
					IAbxApplication.getApplication().notifyMessage(Texts.no_itunes_file_found, true, MSG_TYPE.WARN);
				} else {
					String msg = Texts.get(Texts.ask_itunes_file_found, file_or_folder);
					int rsp = IAbxApplication.getApplication().notifyQuestion(msg, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					if (rsp == SWT.YES) {
						StaticAudioBox.setProperty("fm.audiobox.upload.service-type", ServiceType.itunes.toString());
						StaticAudioBox.setProperty("fm.audiobox.upload.repository", file_or_folder);
						StaticAudioBox.setProperty("fm.audiobox.upload.enabled", String.valueOf(Boolean.TRUE));
						lblNoFolderSelectedCloud.setText(file_or_folder);
						saveSettings();
						if (StaticAudioBox.isLogged()) {
							Error error = StaticAudioBox.initUploader(StaticAudioBox.getCloudPlaylist());
							if (error != null)
								showMessage(error.getMessage());
						}
					}
				}
			}
		});
	}
	
	private static ServiceType getServiceTypeFromCombo(Combo combo) {
		// Maps the selected index back to the enum, relying on the items having been added in
		// values() order. A selection is required: with none, getSelectionIndex returns -1 and the
		// array lookup throws.
		int i = combo.getSelectionIndex();
		return ServiceType.values()[i];
	}

	/**
	 * Execute the login to AudioBox.fm service<br>
	 * This method:
	 * <ol>
	 * <li>clears the user data and destroys the running application services</li><br>
	 * <li>calls the login</li><br>
	 * <li>prints the user data results</li><br>
	 * <li>initializes the application services and notifies any errors</li><br>
	 * <li>saves the settings and updates the account widgets</li><br>
	 * </ol>
	 */
	protected void executeLogin(final boolean hideWindow) {
		// Both resets happen before logging in, so a failed login leaves the overview blank and
		// the services stopped. blankDataUser runs asynchronously, but asyncExec runs runnables in
		// posting order, so the later printDataUser still sets the final values.
		blankDataUser();
		StaticAudioBox.destroyApplication();
		
		try {
			// On either exception, the error is fired globally and the method returns before any
			// widget is toggled, so the connect button stays enabled for another try.
			StaticAudioBox.login();
		} catch (LoginException e) {
			e.fireGlobally();
			return;
		} catch (ServiceException e) {
			e.fireGlobally();
			return;
		}
		
		printDataUser(StaticAudioBox.getCurrentUser());

		// Service start-up errors do not undo the login. Their messages are joined with a newline
		// after each, so errors A and B give A, newline, B, newline, shown in one error
		// notification, and the remaining steps still run.
		List<Error> errors = StaticAudioBox.initApplication();
		boolean ok = errors.size() == 0;
		if (!ok) {
			String errors_string = "";
			for (Error err : errors) {
				errors_string += err.getMessage() + "\n";
			}
			IAbxApplication.getApplication().notifyMessage(errors_string, true, MSG_TYPE.ERROR);
		}

		// Settings are saved after every successful login, with or without service errors.
		saveSettings();

		// Switches to the logged-in state; the disconnect handler reverses each of these four
		// changes.
		btnDisconnectAccount.setEnabled(true);
		btnConnectAccount.setEnabled(false);
		
		emailText.setEnabled(false);
		passwordText.setEnabled(false);
		
		// if the flag is true the application window will be hidden after login
		if (hideWindow) {
			IAbxApplication.getApplication().hide();
		}
	}
	
	/**
	 * Wraps StaticAudioBox.saveSettings for the UI. Any exception is caught and reported in the
	 * message line with the settings file path instead of propagating.
	 */
	public static void saveSettings() {
		try {
			StaticAudioBox.saveSettings();
		} catch (Exception e) {
			showMessage(Texts.get(Texts.file_not_saved, StaticAudioBox.SETTINGS_FILE_PATH));
		}
	}

	/**
	 * syncExec blocks the caller until the UI thread has updated the label, and runs at once when
	 * called from the UI thread, so background code can use this too. The method returns silently
	 * once the display is disposed, where syncExec can no longer be used.
	 */
	public static void showMessage(final String message) {
		if (GUIApplication.getDisplay().isDisposed()) return;
		
		GUIApplication.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				lblErrorMessages.setText(message);
				lblErrorMessages.setVisible(true);
				lblErrorMessages.redraw();
			}
		});
	}

	/**
	 * Counterpart of showMessage: clears the text and hides the label, synchronously and with the
	 * same disposed-display check.
	 */
	public static void hideMessage() {
		if (GUIApplication.getDisplay().isDisposed()) return;
		
		GUIApplication.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				lblErrorMessages.setText("");
				lblErrorMessages.setVisible(false);
				lblErrorMessages.redraw();
			}
		});
	}

	/**
	 * Posts the update with asyncExec, so it returns before the labels change. The name shown is
	 * the real name unless that is null or empty, in which case the username is used. The three
	 * counts are shown through String.valueOf.
	 */
	public static void printDataUser(final User user) {
		if (GUIApplication.getDisplay().isDisposed()) return;
		
		GUIApplication.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (user.getRealName() != null && !"".equals(user.getRealName())) {
					realName.setText(user.getRealName());
				} else {
					realName.setText(user.getUsername());
				}
				
				mediaFileCount.setText(String.valueOf(user.getMediaFilesCount()));
				playlistsCount.setText(String.valueOf(user.getPlaylistsCount()));
				totalPlaysCount.setText(String.valueOf(user.getTotalPlayCount()));
			}
		});
	}

	/**
	 * Clears the four overview values asynchronously; called before each login and after a
	 * disconnect.
	 */
	public static void blankDataUser() {
		if (GUIApplication.getDisplay().isDisposed()) return;
		
		GUIApplication.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				realName.setText("");
				mediaFileCount.setText("");
				playlistsCount.setText("");
				totalPlaysCount.setText("");
			}
		});
	}
	
}
