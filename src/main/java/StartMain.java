/*
 * Parses the command line and starts either a GUI application, loaded by class name, or a
 * command-line application. On macOS, unless both LC_ALL and LANG are already en_US.UTF-8, it
 * first relaunches the running jar in a child JVM with those variables set, then exits. The -dev
 * and -test flags are stripped before option parsing and used only to pick the environment. The
 * application still receives the original, unfiltered arguments through setLaunchArguments before
 * start is called.
 */
import fm.audiobox.CLIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.interfaces.IConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class StartMain {

	private static final String OS = System.getProperty("os.name").toLowerCase();
	/**
	 * Matches any os.name whose lower-cased form begins with "mac os".
	 */
	private static final boolean MAC = OS.startsWith("mac os");
	
	public static final String NOGUI_CMD_LINE = "nogui";
	public static final String HELP_CMD_LINE  = "help";
	public static final String LOG_CMD_LINE   = "log";
	
	public static void main(String [] args) {
		// On Mac, relaunch the jar with a UTF-8 locale and -XstartOnFirstThread
		if ( MAC ) {
			String lcAll = System.getenv("LC_ALL" );
			String lang = System.getenv("LANG");
			// The relaunch happens if either variable differs. The child gets both values set, so
			// its own pass through this check is false and it does not relaunch again.
			if ( ! ("en_US.UTF-8".equals(lcAll) && "en_US.UTF-8".equals(lang)) ) {
				String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
				File currentJar;
				try {
					// Resolves the jar or class directory this class was loaded from. If it is not
					// a .jar, for example a build output directory, only a message is printed and
					// startup continues in this process.
					currentJar = new File(StartMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
					if (! currentJar.getName().endsWith(".jar")) {
					    System.err.println("NO JAR FOUND TO LAUNCH");
					} else {
						
						ArrayList<String> command = new ArrayList<String>();
						command.add(javaBin);
						
						// The current JVM's own arguments are copied first, so the child keeps the
						// same heap and system-property settings. The program arguments follow
						// -jar so they reach main again.
						List<String> vmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
						for (String arg : vmArguments) command.add(arg);
						
						command.add("-XstartOnFirstThread");
						
						command.add("-jar");
						command.add(currentJar.getPath() );
						for ( String arg : args ) command.add(arg);
						
						ProcessBuilder builder = new ProcessBuilder(command);
						
						Map<String, String> env = builder.environment();
						env.put("LC_ALL", "en_US.UTF-8");
						env.put("LANG", "en_US.UTF-8");
						
						Set<String> keys = env.keySet();
						for ( String key : keys ) {
							if (key.equals("LC_ALL")) continue;
							if (key.equals("LANG")  ) continue;
						}
						
						// the password given with -p is masked in the printed command
						StringBuffer sb = new StringBuffer();
						boolean hideNext = false;
						for ( String part : command ) {
							// A bare "-p" masks the following argument, and "-pSECRET" is printed
							// as "-p****". For example, [-u, a@b, -p, pw] prints "-u a@b -p ****".
							boolean inlinePassword = part.startsWith("-p") && part.length() > 2;
							sb.append((hideNext ? "****" : inlinePassword ? "-p****" : part) + " ");
							hideNext = part.equals("-p");
						}
						System.out.println("Restarting application: " + sb.toString());
						
						// The child is started without waiting for it, and this process exits
						// right away with status 0; the child writes to this process's console.
						builder.inheritIO();
						builder.start();
						System.out.println("exiting");
						System.exit(0);
						
					}
				} catch (URISyntaxException e) {
					// If the jar location cannot be turned into a URI, the stack trace is printed
					// and normal startup continues without a relaunch.
					e.printStackTrace();
				} catch (IOException e) {
					// If the child process cannot be started, this process keeps running and
					// starts the application itself.
					e.printStackTrace();
				}
				
				
			}
		}
		
		String [] filteredArgs = args;
		if (Arrays.asList(args).contains("-dev") || Arrays.asList(args).contains("-test")) {
			// Each kept argument is compacted toward the front. For example, [-dev, -u, x] fills
			// positions 0 and 1 with -u and x, leaving pos = 2.
			filteredArgs = new String[args.length];
			int pos = 0;
			for (int i = 0; i < args.length; i++) {
			    String arg = args[i];
			    if (!Arrays.asList(new String[]{"-dev", "-test"}).contains(arg))
			    	filteredArgs[pos++] = arg;
			}
			// cut to the arguments kept, however many -dev and -test were given
			filteredArgs = Arrays.copyOf(filteredArgs, pos);
		}
		
		Options options = new Options();
		options.addOption(new Option("help", false, "show this help"));
		options.addOption(new Option("u", true, "email address used to execute login"));
		options.addOption(new Option("p", true, "password of the user used to execute login"));
		options.addOption(new Option("config", true, "configuration file"));
		options.addOption(new Option("log", true, "set the log level. One of 'info' or 'debug'"));
		
		Option gui_opt = new Option("nogui", false, "do not show the GUI");
		Option itunes_desk_opt = new Option("desktop_itunes", false, "force to use the iTunes service for AudioBox Desktop drive");
		Option itunes_cloud_opt = new Option("cloud_itunes", false, "force to use the iTunes service for AudioBox Cloud drive");
		Option cloud_path_opt = new Option("cloud_path", true, "path of the local repository used by the service");
		Option desk_path_opt = new Option("desktop_path", true, "path of the repository used by the service");
		Option clear_desk_path_opt = new Option("clear_desktop", false, "clear database and desktop playlist");
		gui_opt.setRequired(false);
		itunes_desk_opt.setRequired(false);
		itunes_cloud_opt.setRequired(false);
		cloud_path_opt.setRequired(false);
		desk_path_opt.setRequired(false);
		options.addOption(gui_opt);
		options.addOption(itunes_desk_opt);
		options.addOption(itunes_cloud_opt);
		options.addOption(cloud_path_opt);
		options.addOption(desk_path_opt);
		options.addOption(clear_desk_path_opt);
		
		// PosixParser accepts both "-p secret" and "-psecret" for options that take a value.
		// Unknown options such as -dev would fail to parse, which is why they are removed
		// beforehand.
		CommandLineParser parser    = new PosixParser();
		CommandLine       cmdLine   = null;
		try {
			cmdLine = parser.parse(options, filteredArgs);
		}  catch (ParseException exp ) {
			System.err.println("Invalid arguments: " + exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "AudioBox.fm Desktop", options );
			return;
		}
		if (cmdLine.hasOption("help")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "AudioBox.fm Desktop", options );
			return;
		}
		
		IConfiguration.Environments env = IConfiguration.Environments.live;
		// Checked against the original args. When both flags are given, -test takes precedence
		// over -dev.
		if(Arrays.asList(args).contains("-test")) env = IConfiguration.Environments.test;
		else if(Arrays.asList(args).contains("-dev"))  env = IConfiguration.Environments.development;
		
		@SuppressWarnings("unchecked")
		IAbxApplication application = null;
		if ( ! cmdLine.hasOption("nogui") )
		    try {
				// The GUI class is looked up by name, so a build without it falls back to the
				// command-line application instead of failing to link.
				Class<? extends IAbxApplication> klass = (Class<? extends IAbxApplication>) Class.forName("fm.audiobox.GUIApplication");
			    application = klass.newInstance();
			} catch (ClassNotFoundException e) {
				System.err.println("No GUI interface");
			} catch (InstantiationException e) {
				System.err.println("Error: " + e.getMessage());
			} catch (IllegalAccessException e) {
				System.err.println("Error: " + e.getMessage());
			}
		
		if ( application == null ) {
			System.err.println("Starting command-line interface");
		    application = new CLIApplication();
		}
		
		application.setLaunchArguments(args);
		// If start returns false, usage help is printed and the JVM exits with status 0, not an
		// error status.
		boolean result = application.start(env, cmdLine);
		if ( !result ) {
			System.err.println("No application found");
		    HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "AudioBox.fm Desktop", options );
			System.exit(0);
		}
		
		return;
	}
	
}
