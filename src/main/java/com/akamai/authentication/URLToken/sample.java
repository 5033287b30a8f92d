package com.akamai.authentication.URLToken;

public class sample {

	/**
	 * Prints four fixed examples, each listing its inputs as literal text followed by the URL
	 * URLTokenFactory produces for them. Examples 1 and 3 use the overload that takes an extract
	 * value; 2 and 4 use the one without it.
	 */
	public static void main(String[] args) {
		URLTokenFactory tokenFactory = new URLTokenFactory();
		
		
		System.out.println( "Sample URL token generating program.");
		System.out.println( "");
		System.out.println( "Example #1:"					 );
		System.out.println( "  Input:"						 );
		System.out.println( "    URL:        "+"/F1_2_1073513784.87905_75078459/14.html" );
		// Expires is printed as a literal equal to start plus window: 1073513777 + 20 =
		// 1073513797.
		System.out.println( "    Start time: "+1073513777 );
		System.out.println( "    Window:     "+20 );
		System.out.println( "    Expires:    "+1073513797 );
		System.out.println( "    Salt:       "+"abc123"				 );
		System.out.println( "    Param:      [Default: '__gda__']" );
		System.out.println( "    Extract:    "+"ef057cd3b" );
		System.out.println( "  Output:");
		// Passes null as the parameter name, which the printed text labels as the '__gda__'
		// default.
		System.out.println( "    URL:        "+tokenFactory.generateURL("/F1_2_1073513784.87905_75078459/14.html", null, 20, "abc123", "ef057cd3b", 1073513777) );

		System.out.println( "");																																								
		System.out.println( "Example #2:"					 );
		System.out.println( "  Input:"						 );
		System.out.println( "    URL:        "+"/F1_2_1073513784.87905_75078459/14.html" );
		System.out.println( "    Start time: "+1073513777  );
		System.out.println( "    Window:     "+20 );
		System.out.println( "    Expires:    "+1073513797 );
		System.out.println( "    Salt:       "+"abc123"				 );
		System.out.println( "    Param:      [Default: '__gda__']" );
		System.out.println( "    Extract:    [None]" );
		System.out.println( "  Output:");
		// Same inputs as Example 1 without the extract value, so the two outputs show the
		// extract's effect on the token.
		System.out.println( "    URL:        "+tokenFactory.generateURL("/F1_2_1073513784.87905_75078459/14.html", null, 20, "abc123", 1073513777) );

		System.out.println( "");
		System.out.println( "Example #3:"					 );
		System.out.println( "  Input:"						 );
		System.out.println( "    URL:        "+"/F1_2_1073513784.87905_75078459/14.html" );
		System.out.println( "    Start time: [Default: Now]" );
		System.out.println( "    Window:     "+20 );
		System.out.println( "    Expires:    [Now + "+20+" seconds]" );
		System.out.println( "    Salt:       "+"abc123"				 );
		System.out.println( "    Param:      [Default: '__gda__']" );
		System.out.println( "    Extract:    "+"ef057cd3b" );
		System.out.println( "  Output:");
		// Start time 0 here, which the printed text labels as the current time, so this output
		// changes from run to run.
		System.out.println( "    URL:        "+tokenFactory.generateURL("/F1_2_1073513784.87905_75078459/14.html", null, 20, "abc123", "ef057cd3b", 0) );
		
		System.out.println( "");
		System.out.println( "Example #4:"					 );
		System.out.println( "  Input:"						 );
		System.out.println( "    URL:        "+"/index.html?xxx=yyy" );
		System.out.println( "    Start time: "+1073513777 );
		System.out.println( "    Window:     "+20 );
		System.out.println( "    Expires:    "+1073513797 );
		System.out.println( "    Salt:       "+"abc123"				 );
		System.out.println( "    Param:      [Default: '__gda__']" );
		System.out.println( "    Extract:    [None]" );
		System.out.println( "  Output:");
		// The path already has a query string, showing how the token is added to a URL that
		// contains one.
		System.out.println( "    URL:        "+tokenFactory.generateURL("/index.html?xxx=yyy", null, 20, "abc123", 1073513777) );
	}

}
