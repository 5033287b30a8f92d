/*
 * Command-line front end for URLTokenFactory: reads flags into static fields, then asks the
 * factory for a tokenized URL and prints it. Flags that take a value consume the next argument;
 * parse errors, an unknown flag or no arguments print help and exit with status 2, while -h, -v
 * and a completed run exit with 0.
 */
package com.akamai.authentication.URLToken;

/**
 * This class can be run as a command-line application.
 */
public final class genURL {
	private static String userToken = null;
	private static String userURL = null;
	private static String userSalt = null;
	/**
	 * Query parameter name used unless -p overrides it.
	 */
	private static String userParam = "__gda__";
	/**
	 * Zero unless -t or -w is given; zeros are passed to the factory unchanged.
	 */
	private static long userTime = 0;
	private static long userWindow = 0;
	private static String userExtract = null;
	private static boolean extensionFix = false;

	private static URLTokenFactory theFactory = null;
	private genURL(){}

	public static void main(String[] args) {

		if (args.length == 0){
			System.out.println( "Not enough command line arguments supplied" );
			displayHelp(null);
			System.exit(2);
		}
		
		userToken = args[0];
		
		try {
			// The loop starts at index 0, so the first argument is also read as a flag; anything
			// unrecognized ends the run through displayHelp and exit code 2.
			for (int i = 0;i < args.length; i++) {
				String arg = args[i];
				// -h and -v match case-sensitively, while the remaining flags use
				// equalsIgnoreCase.
				if ("-h".equals(arg)) {
					displayHelp(null);
					System.exit(0);
				} else if ("-v".equals(arg)) {
					displayVersion();
					System.exit(0);
				} else if ("-u".equalsIgnoreCase(arg)) {
					// Skips past the value; a flag given last makes args[i] throw, which the catch
					// below turns into help and exit code 2.
					i++;
					userURL = args[i];
				} else if ("-s".equalsIgnoreCase(arg)) {
					i++;
					userSalt = args[i];
				} else if ("-x".equalsIgnoreCase(arg)) {
					i++;
					userExtract = args[i];
				} else if ("-p".equalsIgnoreCase(arg)) {
					i++;
					userParam = args[i];
				} else if ("-t".equalsIgnoreCase(arg)) {
					i++;
					// A non-numeric value throws NumberFormatException, handled by the same catch.
					userTime = Long.parseLong(args[i]);
				} else if ("-w".equalsIgnoreCase(arg)) {
					i++;
					userWindow = Long.parseLong(args[i]);
				}  else if ("-f".equalsIgnoreCase(arg)) {
					extensionFix = true;
				}
				else {
					displayHelp(arg);
					System.exit(2);
				}
			}
		} catch (Exception e){
			System.out.println("Unable to execute command: " + e);
			displayHelp(null);
			System.exit(2);
		}

		theFactory = new URLTokenFactory();
		
		try {
			generateToken();
		} catch (IllegalArgumentException e) {
			System.out.println( "Error executing command: " + e);
		}
		
		System.exit(0);
	}
	
	private static void displayVersion() {
		System.out.println("Akamai URL Authentication token generator version "+URLTokenFactory.getVersion());
	}
	
	private static void displayHelp(String arg ) {
		genURL.displayVersion();
		if (arg != null) System.out.println( "Unrecognized command-line argument: " + arg );
		System.out.println( "usage: com.akamai.authentication.URLToken.genURL [options]"	);
		System.out.println( "   -u URL       URL to encode (required)"	);
		System.out.println( "   -s salt      Salt for token generation algorithm (required)"	);
		System.out.println( "   -x extract   Extracted value to use in token");
		System.out.println( "   -p param     Query string param to generate (default: '__gda__')"	);
		System.out.println( "   -t time      Time of token creation (default: current time)"	);
		System.out.println( "   -w window    Valid time window in seconds"	);
		System.out.println( "   -f           Include the IE extension fix"	);
		System.out.println( "   -v version   Display program version and exit"	);
	}

	private static void generateToken()  {
		String url = theFactory.generateURL(userURL, userParam, userWindow, userSalt, userExtract, userTime, extensionFix);
		System.out.println("URL: "+url);
	}
}
