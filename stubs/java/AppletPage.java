// Stand-in for the browser page that embeds the applet: the browser and its
// Java plug-in are not here. It does the browser's part (AppletStub, init,
// start) and then what a checkout page's script does, printing each result.
// Usage: AppletPage AMOUNT [param=value ...]; WinDir names the DLL folder.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletPage
{
	public static JMTIPADLIB load(String... params) throws Exception
	{
		final Map<String, String> page = new HashMap<String, String>();
		for (String param : params) {
			String[] pair = param.split("=", 2);
			page.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		// The document base is the same WinDir folder as the code base; in a browser it is the
		// page's own URL.
		final URL codeBase = new File(System.getenv("WinDir")).toURI().toURL();
		JMTIPADLIB applet = new JMTIPADLIB();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return page.get(name); }
			// This stub gives no applet context, where a browser's Java plug-in supplies the
			// page's context.
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws Exception
	{
		String amount = args.length > 0 ? args[0] : "1.00";
		String[] params = new String[Math.max(args.length - 1, 0)];
		System.arraycopy(args, Math.min(1, args.length), params, 0, params.length);
		JMTIPADLIB applet = load(params);
		byte[] opStatus = new byte[1];

		System.out.println("MTIPADLibStatus() = " + applet.MTIPADLibStatus());
		if (applet.MTIPADLibStatus() != 0)
			return;
		System.out.println("MTIPADOpen() = " + applet.MTIPADOpen());
		JMTIPADLIB.IPADDevInfo info = applet.MTIPADGetIPADInfoData();
		System.out.println("MTIPADGetIPADInfoData() = " + info.Model + ", serial " + info.Serial + ", firmware " + info.FWVersion);
		System.out.println("MTIPADSendAmount(" + amount + ") = " + applet.MTIPADSendAmount(amount, opStatus));
		JMTIPADLIB.CARD_DATA card = applet.MTIPADRequestCard((byte) 30, (byte) 0, (byte) 0, opStatus, null);
		System.out.println("MTIPADRequestCard() op status " + (opStatus[0] & 0xff) + ": " + card.Track2 + ", KSN " + card.KSN);
		JMTIPADLIB.PIN_DATA pin = applet.MTIPADRequestPIN((byte) 30, (byte) 0, (byte) 4, (byte) 12, (byte) 0, (byte) 0, opStatus, null);
		System.out.println("MTIPADRequestPIN() op status " + (opStatus[0] & 0xff) + ": EPB " + pin.EPB + ", KSN " + pin.KSN);
		applet.MTIPADEndSession();
		System.out.println("MTIPADEndSession()");
		System.out.println("MTIPADClose() = " + applet.MTIPADClose());
		applet.stop();
		applet.destroy();
	}
}
