// Stand-in for the browser Java plug-in's JSObject: the browser and its page
// are not here. Only what the applet calls: the page's window, whose calls
// are printed on standard output.
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		return new JSObject();
	}

	public Object call(String methodName, Object[] args)
	{
		System.out.println("page: " + methodName + Arrays.toString(args));
		return null;
	}

	public Object eval(String script)
	{
		return null;
	}

	public Object getMember(String name)
	{
		return null;
	}
}
