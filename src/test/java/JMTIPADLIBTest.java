import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each job through the applet as the example page loads it, against the pad stand-in.
class JMTIPADLIBTest
{
	/**
	 * WAIT is passed as the first argument of the request calls: 1 here, against 30 in the cancel
	 * test and in AppletPage.main. With no input line left, a request made with WAIT ends with
	 * status 2.
	 */
	static final byte WAIT = 1, NONE = 0;
	/**
	 * Track 1 and track 2 of a test card on one input line; the swipe test appends a track 3.
	 */
	static final String SWIPE = "%B4111111111111111^CUSTOMER/TEST^2912101?;4111111111111111=2912101?";
	static JMTIPADLIB applet;
	/**
	 * Per-instance output arrays; under JUnit's default per-method lifecycle each test gets fresh
	 * zeroed ones.
	 */
	byte[] opStatus = new byte[1];
	byte[] key = new byte[1];

	@BeforeAll
	static void load() throws Exception
	{
		// Loaded once, so state left by one test must be undone by close before the next.
		applet = AppletPage.load("dll_auto_update=Yes");
	}

	// The customer's actions, then the pad is opened.
	static void open(String... customer) throws Exception
	{
		// Each line answers one later request in order, and open() with no arguments writes an
		// empty file, so the customer does nothing.
		Files.write(Paths.get(System.getenv("IPAD_STUB_INPUT")), Arrays.asList(customer));
		assertEquals(1, applet.MTIPADOpen());
	}

	@AfterEach
	void close()
	{
		// The session is ended before the pad is closed, even when the test failed, so the next
		// open starts clean.
		applet.MTIPADEndSession();
		applet.MTIPADClose();
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws Exception
	{
		// 70 tenths of a second gives about seven seconds; the check after the loop turns a
		// timeout into a failed assertion.
		for (int tenth = 0; tenth < 70 && !done.getAsBoolean(); tenth++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	@Test
	void loadsTheInstalledLibrary() throws Exception
	{
		// 0 is expected under the real system properties and 2 under Windows 10, so the status
		// tells where the library was looked for.
		assertEquals(0, applet.MTIPADLibStatus());
		String name = System.getProperty("os.name"), version = System.getProperty("os.version");
		System.setProperty("os.name", "Windows 10");
		System.setProperty("os.version", "10.0");
		// The finally block puts the system properties back so later tests see the real system.
		try {
			// Windows 10 looks in WinDir's system folder, where nothing is installed here.
			JMTIPADLIB windows10 = AppletPage.load();
			assertEquals(2, windows10.MTIPADLibStatus());
			windows10.destroy();
		} finally {
			System.setProperty("os.name", name);
			System.setProperty("os.version", version);
		}
	}

	@Test
	void openCloseAndConnection() throws Exception
	{
		// Before MTIPADOpen a request fails with IPAD_OP_ERR rather than waiting.
		applet.MTIPADRequestCard(WAIT, NONE, NONE, opStatus, null);
		assertEquals(JMTIPADLIB.IPAD_OP_ERR, opStatus[0]);
		open();
		assertEquals(1, applet.GetDeviceConnectionStatus());
		assertTrue(applet.IsDeviceConnected());
		assertEquals(1, applet.MTIPADGetDevConValue());
		// After close both connection readings drop from 1 to 0.
		assertEquals(1, applet.MTIPADClose());
		assertEquals(0, applet.GetDeviceConnectionStatus());
		assertEquals(0, applet.MTIPADGetDevConValue());
	}

	@Test
	void info() throws Exception
	{
		// Before open, the info call reports failure with a non-zero result.
		assertNotEquals(0, applet.MTIPADGetIPADInfo(null));
		open();
		JMTIPADLIB.IPADDevInfo info = applet.MTIPADGetIPADInfoData();
		assertEquals("PIN pad stand-in", info.Model);
		assertEquals(System.getenv("IPAD_STUB_INPUT"), info.DevicePath);
	}

	@Test
	void deviceStatusReadsUnsigned() throws Exception
	{
		open();
		applet.MTIPADSendAmount("5", opStatus);
		// Presetting the error status means the 0 checked next proves the call wrote it.
		opStatus[0] = JMTIPADLIB.IPAD_OP_ERR;
		JMTIPADLIB.DEV_STATE_STAT state = applet.MTIPADRequestDeviceStatus(null, opStatus);
		assertEquals(0, opStatus[0]);
		// 0x80 must come back as 128, not -128, so the byte is read unsigned.
		assertEquals(0x80, state.sDevStatus);
		assertEquals(1, state.sSessState);
		assertEquals(1, applet.MTIPADGetDeviceState());
		assertEquals(1, applet.MTIPADGetSessionState());
	}

	@Test
	void configReadsUnsigned() throws Exception
	{
		open();
		short[] config = applet.MTIPADGetDeviceConfig(new short[32]);
		assertEquals(0x80, config[0]);
		assertEquals(12, config[2]);
	}

	@Test
	void swipe() throws Exception
	{
		// The "not a card" line is used by the second request, which must fail.
		open(SWIPE + ";0123456789?", "not a card");
		JMTIPADLIB.CARD_DATA card = applet.MTIPADRequestCard(WAIT, NONE, NONE, opStatus, null);
		assertEquals(0, opStatus[0]);
		// The card number keeps its first six and last four digits; the six between are zeroed.
		assertEquals("%B4111110000001111^CUSTOMER/TEST^2912101?", card.Track1);
		assertEquals(";4111110000001111=2912101?", card.Track2);
		assertEquals(";0123456789?", card.Track3);
		// 26 is the length of ";4111110000001111=2912101?": 1 + 16 + 1 + 7 + 1.
		assertEquals(26, card.Track2Length);
		assertTrue(card.EncTrack2.startsWith("3B34313131313131313131"));
		assertEquals(1, applet.MTIPADGetCardSwipeStatus());
		applet.MTIPADRequestCard(WAIT, NONE, NONE, opStatus, null);
		assertEquals(JMTIPADLIB.IPAD_OP_ERR, opStatus[0]);
	}

	@Test
	void keyedCard() throws Exception
	{
		// Keyed entry gains the ";" and "?" around it and the same masking.
		open("4111111111111111=2912");
		JMTIPADLIB.CARD_DATA card = applet.MTIPADRequestManualCardData(WAIT, NONE, opStatus, null);
		assertEquals(0, opStatus[0]);
		assertEquals(";4111110000001111=2912?", card.Track2);
		// A keyed card leaves the swipe status at 0 and sets the card-data status to 1.
		assertEquals(0, applet.MTIPADGetCardSwipeStatus());
		assertEquals(1, applet.MTIPADGetCardDataStatus());
	}

	@Test
	void pinWithPanAndLengthLimits() throws Exception
	{
		// "1234" fits the 4 to 12 limits; "123" is one digit short, so the second PIN request
		// fails.
		open("1234", "123");
		// The PAN is sent before the PIN is asked for.
		applet.MTIPADSendPAN("4111111111111111", opStatus);
		JMTIPADLIB.PIN_DATA pin = applet.MTIPADRequestPIN(WAIT, NONE, (byte) 4, (byte) 12, NONE, NONE, opStatus, null);
		assertEquals(0, opStatus[0]);
		assertEquals("041225EEEEEEEEEE", pin.EPB);
		applet.MTIPADRequestPIN(WAIT, NONE, (byte) 4, (byte) 12, NONE, NONE, opStatus, null);
		assertEquals(JMTIPADLIB.IPAD_OP_ERR, opStatus[0]);
	}

	@Test
	void userDataEntry() throws Exception
	{
		open("1234");
		JMTIPADLIB.USER_ENTRY_DATA entry = applet.MTIPADRequestUserDataEntry(WAIT, NONE, NONE, opStatus, null);
		assertEquals(0, opStatus[0]);
		assertEquals("31323334", entry.EDB);
	}

	@Test
	void signatureReadsUnsigned() throws Exception
	{
		// The line is hex text; its three bytes must read unsigned as 1, 128 and 255.
		open("0180FF");
		JMTIPADLIB.SIG_DATA sig = applet.MTIPADRequestSig(WAIT, NONE, null, opStatus);
		assertEquals(3, sig.Sig_Length);
		assertArrayEquals(new short[] {1, 128, 255}, sig.SigData);
	}

	@Test
	void amountAndConfirm() throws Exception
	{
		open("1");
		// Confirming before any amount returns the error status as an unsigned int; the "1" line
		// is still unread and answers the later confirm.
		assertEquals(JMTIPADLIB.IPAD_OP_ERR & 0xff, applet.MTIPADConfirmAmount(WAIT, NONE, key, opStatus));
		// An amount with two decimal points is refused.
		assertNotEquals(0, applet.MTIPADSendAmount("1.2.3", opStatus));
		assertEquals(0, applet.MTIPADSendAmount("12.34", opStatus));
		applet.MTIPADConfirmAmount(WAIT, NONE, key, opStatus);
		assertEquals(1, key[0]);
	}

	@Test
	void pan() throws Exception
	{
		open();
		// A 5-digit PAN is refused; a 16-digit one moves the session state to 2.
		assertNotEquals(0, applet.MTIPADSendPAN("12345", opStatus));
		assertEquals(0, applet.MTIPADSendPAN("4111111111111111", opStatus));
		assertEquals(2, applet.MTIPADGetSessionState());
	}

	@Test
	void creditDebitResponseAndResets() throws Exception
	{
		open("2", "3");
		applet.MTIPADSelectCreditDebit(WAIT, NONE, key, opStatus);
		// Both the function key and the op status are given once, then read as 255.
		assertEquals(2, applet.getFnKeyPressed());
		assertEquals(255, applet.getFnKeyPressed());
		applet.MTIPADGetResponse(WAIT, NONE, NONE, NONE, key, opStatus);
		assertEquals(3, key[0]);
		assertEquals(0, applet.getOpStatusCode());
		assertEquals(255, applet.getOpStatusCode());
	}

	@Test
	void timeoutWhenTheCustomerDoesNothing() throws Exception
	{
		open();
		applet.MTIPADRequestCard(WAIT, NONE, NONE, opStatus, null);
		assertEquals(2, opStatus[0]);
	}

	@Test
	void messageCancelAndEndSession() throws Exception
	{
		open();
		assertEquals(0, applet.MTIPADDisplayMsg(WAIT, 7));
		byte[] cancelled = new byte[1];
		// The request runs on its own thread with a wait of 30 so it is still pending when
		// cancelled; device state 2 marks it as waiting.
		Thread request = new Thread(() -> applet.MTIPADRequestCard((byte) 30, NONE, NONE, cancelled, null));
		request.start();
		waitFor(() -> applet.MTIPADGetDeviceState() == 2);
		assertEquals(0, applet.MTIPADCancelOperation());
		// join is bounded at three seconds so a request that ignores the cancel cannot hang the
		// test.
		request.join(3000);
		assertEquals(1, cancelled[0]);
		applet.MTIPADSendAmount("5", opStatus);
		// SendAmount opens a session, and EndSession(3) must return its state to 0.
		applet.MTIPADEndSession(3);
		assertEquals(0, applet.MTIPADGetSessionState());
	}

	@Test
	void specialCommandsCutAtByte3() throws Exception
	{
		open();
		// Reading the op status clears whatever the previous test left.
		applet.getOpStatusCode();
		assertEquals(0, applet.MTIPADSendSpecialCmd(new byte[] {5, 6, 7}, 3));
		assertEquals(0, applet.MTIPADGetSpecialCmdResp()[0]);
		assertEquals(5, applet.MTIPADGetSpecialCmdResp()[1]);
		byte[] response = applet.MTIPADGetSpecialCmdLong(new byte[] {9, 8}, 2, opStatus);
		// The long command's exact six response bytes are checked.
		assertArrayEquals(new byte[] {0, 9, 1, 6, 9, 8}, response);
		assertEquals(0, opStatus[0]);
	}

	@Test
	void bigBlockBothWays() throws Exception
	{
		open();
		for (int length : new int[] {120, 100}) {
			// The error preset shows each length, 120 and 100, got its own status.
			opStatus[0] = JMTIPADLIB.IPAD_OP_ERR;
			assertEquals(0, applet.MTIPADSendBigBlockDataOrg((byte) 2, new byte[length], length, opStatus));
			assertEquals(0, opStatus[0]);
		}
		byte[] pastTheEnd = new byte[14];
		pastTheEnd[0] = 0x10;
		pastTheEnd[1] = 2;
		pastTheEnd[2] = 3;
		pastTheEnd[3] = 10;
		// A 14-byte command with 0x10, 2, 3 and 10 as its first four bytes must be refused.
		assertNotEquals(0, applet.MTIPADSendSpecialCmd(pastTheEnd, 14));
		assertEquals(0, applet.MTIPADSendBigBlockData((byte) 2, new byte[300], 300, opStatus));
		// A length of 300 given with a 3-byte array is refused, as is 20 for a 10-byte bitmap.
		assertNotEquals(0, applet.MTIPADSendBigBlockData((byte) 2, new byte[3], 300, opStatus));
	}

	@Test
	void bitmap() throws Exception
	{
		open();
		assertEquals(0, applet.MTIPADSendBitmap(1, 0, new byte[10], 10, opStatus));
		assertNotEquals(0, applet.MTIPADSendBitmap(1, 0, new byte[10], 20, opStatus));
	}

	@Test
	void workerWipesPinAndEntryData() throws Exception
	{
		open("1234", "42");
		applet.MTIPADSendPAN("4111111111111111", opStatus);
		JMTIPADLIB.PIN_DATA pin = applet.MTIPADRequestPIN(WAIT, NONE, (byte) 4, (byte) 12, NONE, NONE, opStatus, null);
		JMTIPADLIB.USER_ENTRY_DATA entry = applet.MTIPADRequestUserDataEntry(WAIT, NONE, NONE, opStatus, null);
		// The entry data is checked at once, before the worker wipes it.
		assertEquals("3432", entry.EDB);
		// Both fields are emptied later on another thread, so this polls instead of asserting at
		// once.
		waitFor(() -> pin.EPB.isEmpty() && entry.EDB.isEmpty());
	}

	@Test
	void pageIsToldOfConnectAndDisconnect() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		System.setOut(new PrintStream(page, true));
		try {
			open();
			waitFor(() -> page.toString().contains("UpdateIPADConStatus[IPAD-Device Connected.]"));
			// Clearing the capture keeps the connect message from satisfying the disconnect check.
			page.reset();
			applet.MTIPADClose();
			waitFor(() -> page.toString().contains("UpdateIPADConStatus[IPAD-Device Disconnected.]"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void fileAsHexAndSha1(@TempDir Path dir) throws Exception
	{
		// The file goes into the WinDir folder, where it can be read by full path or by bare name.
		Path file = Paths.get(System.getenv("WinDir"), "cert");
		byte[] bytes = {1, (byte) 0x80, (byte) 0xff, 0x7f};
		Files.write(file, bytes);
		assertEquals("0180ff7f", applet.sGetHexStrFromFile(file.toString()));
		assertEquals("0180ff7f", applet.sGetHexStrFromFile("cert"));
		assertArrayEquals(bytes, applet.HexStrToByteArray("0180ff7f"));
		// A missing file gives an empty string and sets the op status to 255.
		assertEquals("", applet.sGetHexStrFromFile("missing"));
		assertEquals(255, applet.getOpStatusCode());
		// Only the applet's DLL folder is read.
		Files.write(dir.resolve("cert"), bytes);
		assertEquals("", applet.sGetHexStrFromFile(dir.resolve("cert").toString()));
		assertEquals(255, applet.getOpStatusCode());
		// A file outside that folder, by absolute path or through "..", also gives an empty
		// string.
		assertEquals("", applet.sGetHexStrFromFile("../pom.xml"));
		Files.write(file, "abc".getBytes());
		// The SHA-1 of "abc" comes back as lowercase hex.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", JMTIPADLIB.CalculateSHA1(file.toString()));
	}
}
