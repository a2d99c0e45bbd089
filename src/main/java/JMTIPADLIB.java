/*
 * Bridges a web page's JavaScript to a native card-reader and PIN-pad library through JNI, running
 * as a browser applet. init first installs two DLLs into a Windows system directory, downloading
 * them from the applet's code base and checking them against fixed SHA-1 digests. It then loads
 * one of them and starts a worker thread that polls connection status every five seconds, calls a
 * page JavaScript function when the status changes, and wipes PIN and user-entry results after
 * they are requested. The public MTIPAD* methods wrap private native calls. Most of them pass the
 * shared one-byte opStatusCode array to native code, copy its value into the caller's array, and
 * return instance-held result objects that are reused across calls. No native method can run until
 * LoadJNILib has loaded the library.
 */
import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor.Version;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import netscape.javascript.JSObject;

public class JMTIPADLIB extends Applet 
{
	/**
	 * Lowercase hex SHA-1 digests that the two DLL files must match; copyJNIFile2 and sha1Matches
	 * compare them ignoring case against hex produced by getHexStringFromByteArray.
	 */
	final static String SHA1_OF_JMTIPADLIBR_DLL_FILE = "478045e96ec955cb23083a3f1979ee6f177d2241";
	final static String SHA1_OF_MTIPADLIBR_DLL_FILE = "2ad11bfdabb4f767bfba2d494935948f20b13d02";
	
	/**
	 * Written into opStatus when a signature request throws, and returned as the failure value by
	 * sGetHexStrFromFile (via opStatusCode) and MTIPADGetIPADInfo.
	 */
	static final byte IPAD_OP_ERR = -1;
	/**
	 * Size of the zeroed response buffer used by the short and long special-command getters; it is
	 * also handed to native code as the initial value of aryRespLen.
	 */
	static final short IPAD_RESP_LEN_MAX = 127;
    
    /**
     * Set on the first init call so that any later call returns at once and the DLLs are not
     * installed or loaded twice.
     */
    private boolean initCalled = false;
	/**
	 * Page window object, set in init; callJSFunction does nothing while it is still null.
	 */
	private JSObject mainWin;
	private JSObject winDoc;
	
	public native boolean IsDeviceConnected();
	private Thread worker = null;
    /**
     * Last connection status pushed to the page. A value of -1 differs from both poll results (0
     * or 1), so the next poll always triggers a page update.
     */
    private static long ulCRStatus;
    /**
     * Most recent poll result, compared against ulCRStatus by the worker thread.
     */
    private static long ulCRStatTmp;
	
	
	private final static String jniFileName = "JMTIPADLIB.dll";
	
	static JMTIPADLIB mainApplet = null; 
	private static String jniFullPath = ""; 
	
	private final static String jniFileName2 = "MTIPADLIB.dll";
	private static String jniFullPath2 = "";
	
	/**
	 * Path passed to System.load; it is held in a static field so the privileged inner action in
	 * LoadJNILib can read it.
	 */
	private static String jniPathFilename = "";
	
	/**
	 * Counts the first five polls. On each of them ulCRStatus is reset to -1, so the page is told
	 * the status on every poll for roughly the first 25 seconds and only on changes after that.
	 */
	private static long nCnt = 0;
	/**
	 * Set to true in init; gates the worker's calls to UpdateIPADConStatus.
	 */
	private static boolean bNotify;
    
    /**
     * Held as fields so the anonymous privileged action in sGetHexStrFromFile can read the name
     * and store the result.
     */
    private String sFileName = "";	
    private String sFileHexString = "";
    /**
     * One-byte status buffer shared by most wrappers. Native calls write it and the wrappers copy
     * it out, so it always holds the status of the most recent call. getOpStatusCode reads it and
     * resets it to -1.
     */
    private byte[] opStatusCode = new byte[1];
    /**
     * Shared buffer for the key reported by the confirm, select and response calls;
     * getFnKeyPressed reads it unsigned and resets it.
     */
    private byte[] fnKeyPressed = new byte[1];

    /**
     * Set to 1 when MTIPADOpen returns 1 and to 0 when MTIPADClose returns 1.
     * GetDeviceConnectionStatus reports this flag and does not query the device.
     */
    private int IsMTIPADOpen;
    /**
     * Buffer that the native connection-status call fills; only element 0 is used.
     */
    private long[] devConStatus = new long[1];
	private static boolean IsLoadJNILibDone = false;
	/**
	 * Last special-command response. It stays null until one of the special-command methods stores
	 * a value, and MTIPADGetSpecialCmdResp returns it.
	 */
	private byte[] arySpecialCmdResp;
	
	/**
	 * These methods are implemented by the DLL loaded in LoadJNILib; calling any of them before
	 * that load succeeds throws UnsatisfiedLinkError.
	 */
	public native void JMTIPADSetAsyncOption(boolean asyncValue);
	private native void JMTIPADGetDeviceConnectionStatus(long[] conStatus);
	private native int JMTIPADOpen();
	private native int JMTIPADClose();
	private native int JMTIPADRequestManualCardData(byte waitTime, byte  tones, byte[] opStatus, CARD_DATA cardData);
	private native int JMTIPADRequestManualCardDataEx(byte waitTime, byte  tones, byte options, byte[] opStatus,
			CARD_DATA cardData);
	private native int JMTIPADRequestPIN(byte waitTime, byte   pinMsg, byte min, byte max, byte tones, byte options, byte[] opStatus, PIN_DATA pinData);
    private native int JMTIPADRequestCard(byte waitTime, byte   cardMsg,  byte tones, byte[] opStatus, CARD_DATA cardData);
	private native int JMTIPADRequestUserDataEntry(byte waitTime, byte selectMsg, byte tones, byte[] opStatus, USER_ENTRY_DATA userentryData);
	private native int JMTIPADRequestSig(byte waitTime, byte  tones, SIG_DATA sigData, byte[] opStatus);
	private native int JMTIPADRequestSigEx(byte waitTime, byte  tones, byte options, SIG_DATA sigData, byte[] opStatus);
	private native int JMTIPADRequestDeviceStatus(DEV_STATE_STAT devState, byte[] opStatus);
	private native int JMTIPADGetDeviceConfig(byte[] configValue);
	private native int JMTIPADSendSpecialCmd(byte[] data, int size);
	private native int JMTIPADSendBigBlockData(byte cmd, byte[] data, int dataLen, byte[] opStatus);
	private native int JMTIPADSendAmount(String amount, byte[] opStatus);
	private native int JMTIPADSendPAN(String pan, byte[] opStatus);
	private native int JMTIPADCancelOperation();
	private native void JMTIPADEndSession();
	private native void JMTIPADEndSession(int displayMsg);
	private native int JMTIPADDisplayMsg(byte waitTime, long msg);
	private native int JMTIPADConfirmAmount(byte waitTime, byte  tones, byte[] fnKeyPressed, byte[] opStatus);
    private native int JMTIPADSelectCreditDebit(byte waitTime, byte  tones, byte[] fnKeyPressed, byte[] opStatus);
    private native int JMTIPADGetResponse(byte waitTime, byte selMsg, byte lineToClear, byte tones, byte[] fnKeyPressed, byte[] opStatus);
    private native int JMTIPADSendBitmap(int slot, int flag, byte[] data, long dataLen, byte[] opStatus);
    private native int JMTIPADGetSpecialCmd(byte[] aryRequest, int size, int msgType, byte[] aryResponse, byte[] aryRespLen);
    private native int JMTIPADGetIPADInfo(IPADDevInfoX ipadInfo); 
    private native void JMTIPADGetDeviceState(byte[] devState);
    private native void JMTIPADGetCardSwipeStatus(byte[] status);
    private native void JMTIPADGetSessionState(byte[] sessionState);
    private native void JMTIPADGetCardDataStatus(byte[] status);
   


	public void MTIPADSetAsyncOption(boolean asynValue)
	{
        JMTIPADSetAsyncOption(asynValue);
        return;
    }

	/**
	 * The native call fills the field buffer, then element 0 is copied into the caller's array,
	 * which must have at least one element.
	 */
	public void MTIPADGetDeviceConnectionStatus(long[] conStatus)
	{
		JMTIPADGetDeviceConnectionStatus(devConStatus);
		conStatus[0] = devConStatus[0];
        return;
    }

	/**
	 * Only a native result of 1 marks the device open; any other result leaves the flag unchanged,
	 * so an earlier successful open still counts.
	 */
	public int MTIPADOpen()
	{
		int ResultCode = JMTIPADOpen();
        IsMTIPADOpen = (ResultCode == 1) ? 1 : IsMTIPADOpen;
        return ResultCode;
    }

	/**
	 * A close result of 1 clears the open flag. An Exception from the call is printed and reported
	 * as -1.
	 */
	public int MTIPADClose()
	{
		try{
			int ResultCode = JMTIPADClose();
			IsMTIPADOpen = (ResultCode == 1) ? 0 : IsMTIPADOpen;
			return ResultCode;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return -1;
		}
    }

	/**
	 * Native code fills the shared objCardDataInfo in place, unlike MTIPADRequestCard, which
	 * replaces it. Any fields this call does not set keep their values from the previous card
	 * request. The same object is returned.
	 */
	public CARD_DATA MTIPADRequestManualCardData(byte waitTime, byte  tones, byte[] opStatus, CARD_DATA objCardData)
	{
		try{
			JMTIPADRequestManualCardData(waitTime, tones, opStatusCode, objCardDataInfo);
			opStatus[0] = opStatusCode[0];
			objCardData = objCardDataInfo;
			return objCardDataInfo;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return objCardDataInfo;
		}
    }
	

	/**
	 * Same flow as MTIPADRequestManualCardData, with the extra options byte passed through to
	 * native code.
	 */
	public CARD_DATA MTIPADRequestManualCardDataEx(byte waitTime, byte tones, byte options, byte[] opStatus,
			CARD_DATA objCardData) {
		try {
			JMTIPADRequestManualCardDataEx(waitTime, tones, options, opStatusCode, objCardDataInfo);
			opStatus[0] = opStatusCode[0];
			objCardData = objCardDataInfo;
			return objCardDataInfo;
		} catch (Exception ex) {
			ex.printStackTrace();
			return objCardDataInfo;
		}

	}
	

    public CARD_DATA MTIPADRequestCard(byte waitTime, byte   cardMsg,  byte  tones, byte[] opStatus, CARD_DATA objCardData)
    {
            try{
                    // A fresh CARD_DATA per request means objects returned by earlier requests are
                    // not overwritten by this one.
                    objCardDataInfo =new CARD_DATA();
                    JMTIPADRequestCard(waitTime, cardMsg, tones, opStatusCode, objCardDataInfo);
                    opStatus[0] = opStatusCode[0];
                    objCardData = objCardDataInfo;
                    return objCardDataInfo;
            }
            catch(Exception ex){
                    ex.printStackTrace();
                    return objCardDataInfo;
            }
    }   
    
	

	/**
	 * EPB, KSN and opStatus are blanked first so a request that writes nothing does not return the
	 * previous PIN block. Setting fClearEPB afterwards makes the worker blank them again on its
	 * next poll, at most about 5000 ms later, so callers must read the fields promptly.
	 */
	public PIN_DATA MTIPADRequestPIN(byte waitTime, byte pinMsg, byte min, byte max, byte tones, byte options, byte[] opStatus, PIN_DATA objPinData)
    {
        try {
            objPinDataInfo.EPB = "";
            objPinDataInfo.KSN = "";
            objPinDataInfo.opStatus = 0;
            JMTIPADRequestPIN(waitTime, pinMsg, min, max, tones, options,  opStatusCode, objPinDataInfo);
            opStatus[0] = opStatusCode[0];
            objPinData = objPinDataInfo;
            fClearEPB = true;
            return objPinDataInfo;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return objPinDataInfo;
        }
    }
	
	/**
	 * Uses the same blank, request, then schedule-wipe sequence as MTIPADRequestPIN, with
	 * fClearEDB marking objUserEntryDataIn for the worker.
	 */
	public USER_ENTRY_DATA MTIPADRequestUserDataEntry (byte waitTime, byte selectMsg, byte tones, byte[] opStatus, USER_ENTRY_DATA objUEDData)
	{
		try{
			DebugMsg("+MTIPADRequestUserDataEntry");
			objUserEntryDataIn.opStatus = 0;
            objUserEntryDataIn.MSRKsn = "";
            objUserEntryDataIn.EDB = "";
			JMTIPADRequestUserDataEntry(waitTime, selectMsg, tones, opStatusCode, objUserEntryDataIn);
			opStatus[0] = opStatusCode[0];
			objUEDData = objUserEntryDataIn;
			fClearEDB = true;
			DebugMsg("+MTIPADRequestUserDataEntry");
			return objUserEntryDataIn;
		}
		catch(Exception ex){
			DebugMsg("MTIPADRequestUserDataEntry::Exception");
			ex.printStackTrace();
			return objUserEntryDataIn;
		}
    }

	/**
	 * When the call throws, -1 is returned and the caller's opStatus is left unchanged.
	 */
	public int MTIPADSendBitmap(int slot, int flag, byte[] data, long dataLen, byte[] opStatus)
        {
            try{
                    int ResultCode = JMTIPADSendBitmap(slot, flag, data, dataLen, opStatusCode);
                    opStatus[0] = opStatusCode[0];
                    return ResultCode;
            }
            catch(Exception ex){
                    return -1;
            }
            
	}

	/**
	 * Native code fills the signed byte fields of the shared objDevState. Each one is masked with
	 * 0xff into its short twin so callers see values 0–255; for example, a byte of -1 becomes 255.
	 */
	public DEV_STATE_STAT MTIPADRequestDeviceStatus(DEV_STATE_STAT pData, byte[] opStatus)
	{
		byte[] status = new byte[1];
		JMTIPADRequestDeviceStatus(objDevState, status);
		opStatus[0] = status[0];
		pData = objDevState;
		int firstByte = 0;
		short anUnsignedByte = 0;
		
		firstByte = (0xff & objDevState.nDeviceState);
	    anUnsignedByte = (short) firstByte;
	    objDevState.sDevState = anUnsignedByte;
	    
	    firstByte = (0xff & objDevState.nSessionState);
		anUnsignedByte = (short) firstByte;
		objDevState.sSessState = anUnsignedByte;
	    
	    firstByte = (0xff & objDevState.nDeviceStatus);
		anUnsignedByte = (short) firstByte;
		objDevState.sDevStatus = anUnsignedByte;
		
	    firstByte = (0xff & objDevState.nDevCertStatus);
		anUnsignedByte = (short) firstByte;
		objDevState.sDevCertStatus = anUnsignedByte;
		
		firstByte = (0xff & objDevState.nHWStatus);
		anUnsignedByte = (short) firstByte;
		objDevState.sHWStatus = anUnsignedByte;
	    
		return objDevState;

	}
	

	/**
	 * Native code writes 32 bytes, which are widened without sign into the caller's array; that
	 * array must hold at least 32 elements. For example, a byte of -128 (0x80) is stored as 128.
	 */
	public short[] MTIPADGetDeviceConfig(short[] configValue)
	{
		byte[] value = new byte[32];
		short anUnsignedByte = 0;
		JMTIPADGetDeviceConfig(value);
		int firstByte = 0;
		int index = 0;
		
		for (index = 0; index < 32; index++) {
		    firstByte = (0xff & value[index]);
		    anUnsignedByte = (short) firstByte;
		    configValue[index] = anUnsignedByte;
		}

		return configValue;
	}
	
	public int MTIPADSendSpecialCmd(byte[] data, int size)
	{
		try{
			int ResultCode = JMTIPADSendSpecialCmd(data, size);
			// The result code, cut to a byte, overwrites data[0]. The first size bytes of the
			// array, including that code, become the stored special-command response.
			opStatusCode[0] = (byte) ResultCode;
			data[0] = opStatusCode[0];
			arySpecialCmdResp = Arrays.copyOf(data, size);
			return ResultCode;
		}
		catch(Exception ex){
			return -1;
		}
    }
	
	public int MTIPADSendBigBlockData(byte cmd, byte[] data, int dataLen, byte[] opStatus)
	{
		// The native library does its own chunking here; MTIPADSendBigBlockDataOrg performs the
		// same job in Java.
		int iRetCode = JMTIPADSendBigBlockData(cmd,data, dataLen, opStatus);
		
		return iRetCode;
		
	}
	
	/**
	 * Sends data as a header packet followed by numbered packets of up to 60 payload bytes each
	 * through the special-command channel, and stops at the first nonzero result.
	 */
	public int MTIPADSendBigBlockDataOrg(byte cmd, byte[] data, long dataLen, byte[] opStatus)
	{
		int iRetCode=-1;
		try{
			// Header layout: byte 0 is 0x10, byte 1 is the command, byte 2 is packet number 0, and
			// bytes 3–6 hold the length little-endian. For dataLen 1000 that is E8 03 00 00. Byte
			// 7 is 1 only when more than 255 full 60-byte packets are needed: 20000/60 = 333 sets
			// it, while 1000/60 = 16 does not.
			byte[] aryBigBlockHeader = new byte[64];
			aryBigBlockHeader[0] = 0x10;
			aryBigBlockHeader[1] = cmd;
			aryBigBlockHeader[2] = 0;
			aryBigBlockHeader[3] = (byte)(dataLen & 0xFF);
			aryBigBlockHeader[4] = (byte)(dataLen >> 8);
			aryBigBlockHeader[5] = (byte)((dataLen >> 16) & 0xFF);
			aryBigBlockHeader[6] = (byte)(dataLen >> 24);
			if((int)(dataLen / 60) > 255)
				aryBigBlockHeader[7] = 1;
			// The whole 64-byte header array is sent; any nonzero result aborts before a data
			// packet goes out.
			iRetCode = JMTIPADSendSpecialCmd(aryBigBlockHeader, aryBigBlockHeader.length);
			if(iRetCode!=0)
			{
				DebugMsg(" - MTIPADSendBigBlockData::JMTIPADSendSpecialCmd Error - iRetCode = " + iRetCode);
				return iRetCode;
			}
			
			long blockLen = dataLen;
			// Packet numbers run from 1 as bytes. After the 255th packet (byte -1) the increment
			// gives 0, which is turned back into 1, so 0 stays reserved for the header.
			byte pktcnt = 1;
			byte[] DataBlockUnit = new byte[64];
			DataBlockUnit[0] = 0x10;
			DataBlockUnit[1] = cmd;
			byte count = 0;
			int iData = 0;
			do
			{
				if(pktcnt == 0) { pktcnt = 1; }
				DataBlockUnit[2] = pktcnt;
				// At least 60 bytes remaining makes a full packet; otherwise the remainder forms a
				// short final packet.
				if(blockLen >= 60) 
				{ 
					count = 60;
					blockLen  -= 60; 
					DataBlockUnit[3] = count;
					for(int i=0; i<60; i++)
					{
						DataBlockUnit[i+4] = data[iData++];
					}
				} 
				else 
				{
					// blockLen is below 60 here, so the byte cast keeps its value.
					count = (byte)blockLen;
					DataBlockUnit[3] = count;
					for(int i=0; i<count; i++)
					{
						DataBlockUnit[i+4] = data[iData++];
					}
				}
				// When dataLen is a multiple of 60, the loop makes one more pass with count 0 and
				// sends nothing. For example, 120 bytes send two packets of 60, and 130 bytes send
				// 60, 60 and 10.
				if(count>0)
				{
					// Only the 4 header bytes plus count payload bytes go out, so leftover bytes
					// from an earlier, fuller packet are not sent.
					iRetCode = JMTIPADSendSpecialCmd(DataBlockUnit, count+4);
					if(iRetCode!=0)
					{
						DebugMsg(" -- MTIPADSendBigBlockData::JMTIPADSendSpecialCmd Error - iRetCode = " + iRetCode);
						return iRetCode;
					}
				}
				pktcnt++;
			} while (count == 60);
			
			// opStatus is set to 0 only after every packet succeeds; early returns and exceptions
			// leave it untouched.
			opStatus[0] = 0;
        }
        catch(Exception ex){
			DebugMsg("MTIPADSendBigBlockData Exception: "+ ex.getMessage());
			iRetCode = -1;
        }
		return iRetCode;		
	}
	
	/**
	 * Clears the previous signature, then lets native code fill Data and Sig_Length. On result 0,
	 * the first Sig_Length raw bytes are copied into SigData as unsigned shorts, so 0xC8 becomes
	 * 200. On any other result SigData stays null. Catching Throwable means even a link error
	 * comes back as IPAD_OP_ERR.
	 */
	public SIG_DATA MTIPADRequestSig(byte waitTime, byte  tones, SIG_DATA pData, byte[] opStatus)
	{
		try
		{
			objSigDataInfo.SigData = null;
			objSigDataInfo.Sig_Length = 0;
			int ReturnCode = JMTIPADRequestSig(waitTime, tones, objSigDataInfo, opStatusCode);
			
			if(ReturnCode == 0)
			{
				opStatus[0] = opStatusCode[0];
				objSigDataInfo.SigData = new short[objSigDataInfo.Sig_Length];
						
				short anUnsignedByte = 0;
	            int firstByte = 0;
	            byte[] buf = objSigDataInfo.Data;
	            int index = 0;
	            for (index = 0; index < objSigDataInfo.Sig_Length; index++) {
	                firstByte = (0xff & buf[index]);
	                anUnsignedByte = (short) firstByte;
	                objSigDataInfo.SigData[index] = anUnsignedByte;
	            }
	            pData = objSigDataInfo;
				return objSigDataInfo;
			
			}
			else
			{
				opStatus[0] = opStatusCode[0];
				return objSigDataInfo;
			}
		}
		
		catch(Exception x) { opStatus[0] = IPAD_OP_ERR; return objSigDataInfo; }
		catch (Throwable e) { opStatus[0] = IPAD_OP_ERR; return objSigDataInfo; }
	}
	

	/**
	 * Same as MTIPADRequestSig, with the options byte passed through to the native call.
	 */
	public SIG_DATA MTIPADRequestSigEx(byte waitTime, byte  tones, byte options, SIG_DATA pData, byte[] opStatus)
	{
		try
		{
			objSigDataInfo.SigData = null;
			objSigDataInfo.Sig_Length = 0;
			int ReturnCode = JMTIPADRequestSigEx(waitTime, tones, options, objSigDataInfo, opStatusCode);
			
			if(ReturnCode == 0)
			{
				opStatus[0] = opStatusCode[0];
				objSigDataInfo.SigData = new short[objSigDataInfo.Sig_Length];
						
				short anUnsignedByte = 0;
	            int firstByte = 0;
	            byte[] buf = objSigDataInfo.Data;
	            int index = 0;
	            for (index = 0; index < objSigDataInfo.Sig_Length; index++) {
	                firstByte = (0xff & buf[index]);
	                anUnsignedByte = (short) firstByte;
	                objSigDataInfo.SigData[index] = anUnsignedByte;
	            }
	            pData = objSigDataInfo;
				return objSigDataInfo;
			
			}
			else
			{
				opStatus[0] = opStatusCode[0];
				return objSigDataInfo;
			}
		}
		
		catch(Exception x) { opStatus[0] = IPAD_OP_ERR; return objSigDataInfo; }
		catch (Throwable e) { opStatus[0] = IPAD_OP_ERR; return objSigDataInfo; }
	}
	
	
	
	public int MTIPADGetSpecialCmd(byte[] aryRequest, int size, int msgType, byte[] aryResponse, byte[] aryRespLen)
	{
        try{
            int ResultCode = JMTIPADGetSpecialCmd(aryRequest, size, msgType, aryResponse, aryRespLen);

            // The stored copy spans the whole response array and not the length native code
            // reports in aryRespLen.
            int nRespLen = aryResponse.length;

            arySpecialCmdResp = Arrays.copyOf(aryResponse, nRespLen);


            return ResultCode;
        }
        catch(Exception ex){
            return -1;
        }
		
	}

	/**
	 * Sends a request with message type 0 and takes the response length from byte 3 of the zeroed
	 * reply; if byte 3 is 10, the first 10 bytes are kept. Any exception, including a negative
	 * length from byte 3 above 127, returns a single 0 byte and sets status 1.
	 */
	public byte[] MTIPADGetSpecialCmdShort(byte[] aryRequest, int size, byte[] opStatus)
	{	
		try{
			byte[] aryResponse = new byte[IPAD_RESP_LEN_MAX];
			byte[] aryRespLen = new byte[1];
			aryRespLen[0] = IPAD_RESP_LEN_MAX;
			int msgType = 0;

			Arrays.fill(aryResponse, (byte) 0);
		
			int ResultCode = JMTIPADGetSpecialCmd(aryRequest, size, msgType, aryResponse, aryRespLen);

			int nRespLen = aryResponse[3];			//response length is taken from index 3
			
			arySpecialCmdResp = Arrays.copyOf(aryResponse, nRespLen); 
	
			// The native result code, cut to a byte, becomes the status reported to the caller and
			// to getOpStatusCode.
			opStatusCode[0] = (byte) ResultCode;
			opStatus[0] = opStatusCode[0];
			
			return arySpecialCmdResp;
		}
		catch(Exception ex){
			DebugMsg("Exception: MTIPADGetSpecialCmdShort");
			ex.printStackTrace();
			opStatusCode[0] = 1;
			opStatus[0] = opStatusCode[0];

			arySpecialCmdResp = new byte[1];
			arySpecialCmdResp[0] = 0; 
	    		
			return arySpecialCmdResp;
		}
	}
	/**
	 * Same as MTIPADGetSpecialCmdShort, except the request is sent with message type 1.
	 */
	public byte[] MTIPADGetSpecialCmdLong(byte[] aryRequest, int size, byte[] opStatus)
	{	
		try{
			byte[] aryResponse = new byte[IPAD_RESP_LEN_MAX];
			byte[] aryRespLen = new byte[1];
			aryRespLen[0] = IPAD_RESP_LEN_MAX;
			int msgType = 1;

			Arrays.fill(aryResponse, (byte) 0);
		
			int ResultCode = JMTIPADGetSpecialCmd(aryRequest, size, msgType, aryResponse, aryRespLen);

			int nRespLen = aryResponse[3];			//response length is taken from index 3
			
			arySpecialCmdResp = Arrays.copyOf(aryResponse, nRespLen); 
	
			opStatusCode[0] = (byte) ResultCode;
			opStatus[0] = opStatusCode[0];
			
			return arySpecialCmdResp;
		}
		catch(Exception ex){
			DebugMsg("Exception: MTIPADGetSpecialCmdLong");
			ex.printStackTrace();
			opStatusCode[0] = 1;
			opStatus[0] = opStatusCode[0];

			arySpecialCmdResp = new byte[1];
			arySpecialCmdResp[0] = 0; 
	    	
			return arySpecialCmdResp;
		}
	}
	public byte[] MTIPADGetSpecialCmdResp()
	{
	    try {
	          return arySpecialCmdResp;
	        }
	        catch (Exception ex) {
	            return arySpecialCmdResp;
	        }
		
	}
	/**
	 * The byte is widened with sign extension, so states above 127 come back negative; for
	 * example, 0xFF gives -1. MTIPADRequestDeviceStatus masks the same kind of value instead.
	 */
	public int MTIPADGetDeviceState()
	{
	        byte[] devState = new byte[1];
	        JMTIPADGetDeviceState(devState);
	        int currentDevState = devState[0];
	        return currentDevState;
	}
	
	/**
	 * Uses the same one-byte, sign-extended read as MTIPADGetDeviceState.
	 */
	public int MTIPADGetCardSwipeStatus()
        {
                byte[] status = new byte[1];
                JMTIPADGetCardSwipeStatus(status);
                int currentstatus = status[0];
                return currentstatus;
        }
        
        public int MTIPADGetSessionState()
        {
                byte[] sessionState = new byte[1];
                JMTIPADGetSessionState(sessionState);
                int currentsessionState = sessionState[0];
                return currentsessionState;
        }
        public int MTIPADGetCardDataStatus()
        {
                byte[] status = new byte[1];
                JMTIPADGetCardDataStatus(status);
                int currentstatus = status[0];
                return currentstatus;
        }


	public int MTIPADCancelOperation()
	{
		try{
	        	return JMTIPADCancelOperation();
	        }
	        catch(Exception ex){
	            ex.printStackTrace();
	            return -1;
	        }
	}

	/**
	 * Native code writes the key into the shared fnKeyPressed, which is copied to the caller and
	 * kept until getFnKeyPressed resets it.
	 */
	public int MTIPADSelectCreditDebit(byte waitTime, byte  tones, byte[] bFnKeyPressed, byte[] opStatus)
	{
		try{
			int ResultCode = JMTIPADSelectCreditDebit(waitTime, tones, fnKeyPressed, opStatusCode);
			opStatus[0] = opStatusCode[0];
			bFnKeyPressed[0] = fnKeyPressed[0];
			return ResultCode;
        	}
        	catch(Exception ex){
	            ex.printStackTrace();
	            return -1;
	        }
	}

	public int MTIPADGetResponse(byte waitTime, byte selectMsg, byte mask, byte tones, byte[] bFnKeyPressed, byte[] opStatus)
	{
		try{
			DebugMsg("+ MTIPADGetResponse");
			// The caller's mask is passed as the native lineToClear argument.
			int ResultCode = JMTIPADGetResponse(waitTime, selectMsg, mask, tones, fnKeyPressed, opStatusCode);
			opStatus[0] = opStatusCode[0];
			bFnKeyPressed[0] = fnKeyPressed[0];
			DebugMsg("- MTIPADGetResponse::ResultCode = " + ResultCode + " fnKeyPressed = " + fnKeyPressed[0]);
			return ResultCode;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return -1;
		}
	}

	/**
	 * No try block here, so exceptions from the native call reach the caller.
	 */
	public int MTIPADSendAmount(String amount, byte[] opStatus)
	{
		int ResultCode = JMTIPADSendAmount(amount, opStatusCode);
		opStatus[0] = opStatusCode[0];
		return ResultCode;
	}

	public int MTIPADSendPAN(String PAN, byte[] opStatus)
	{
		int ResultCode = JMTIPADSendPAN(PAN, opStatusCode);
		opStatus[0] = opStatusCode[0];
		return ResultCode;
	}

	public int MTIPADConfirmAmount(byte waitTime, byte  tones, byte[] bFnKeyPressed, byte[] opStatus)
	{
		try{
			int ResultCode = JMTIPADConfirmAmount(waitTime, tones, fnKeyPressed, opStatusCode);
			opStatus[0] = opStatusCode[0];
			bFnKeyPressed[0] = fnKeyPressed[0];
			return ResultCode;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return -1;
		}
	}

	public int MTIPADDisplayMsg(byte waitTime, long msg)
	{
		return JMTIPADDisplayMsg(waitTime, msg);
	}

	public void MTIPADEndSession()
	{        
		JMTIPADEndSession();
	}    
	
	public void MTIPADEndSession(int displayMsg)
	{        
		JMTIPADEndSession(displayMsg);
	}    

	/**
	 * Queries native connection status, whereas GetDeviceConnectionStatus reports only the tracked
	 * open flag.
	 */
	public long MTIPADGetDevConValue()
	{
		JMTIPADGetDeviceConnectionStatus(devConStatus);
		return devConStatus[0]; 
	}
	
	
	/**
	 * Cached device information, refreshed by a successful MTIPADGetIPADInfo and returned by
	 * MTIPADGetIPADInfoData.
	 */
	private IPADDevInfo objIPADDevInfo = new IPADDevInfo();
	public class IPADDevInfo {
        public String Model;
        public String DevicePath;
        public String Serial;
        public String FWVersion;
        public int Version;
        public int PID;
        public int VID;
	}
	
	/**
	 * Shape that the native info call fills; its RFU field is not copied into IPADDevInfo.
	 */
	class IPADDevInfoX {
        public String RFU;
        public String Model;
        public String DevicePath;
        public String Serial;
        public String FWVersion;
        public int Version;
        public int PID;
        public int VID;
	}
	/**
	 * A nonzero native result is returned as-is and leaves both the cache and the caller's object
	 * unchanged. A null argument fails the instanceof test, so only the cache is updated.
	 */
	public int MTIPADGetIPADInfo(IPADDevInfo objDevInfo) {
		try{
			IPADDevInfoX objIPADDevInfoX = new IPADDevInfoX();
			int ResultCode = JMTIPADGetIPADInfo(objIPADDevInfoX);
			if(ResultCode!=0) return ResultCode;
	
			objIPADDevInfo.Model = objIPADDevInfoX.Model;
			objIPADDevInfo.DevicePath = objIPADDevInfoX.DevicePath;
			objIPADDevInfo.Serial = objIPADDevInfoX.Serial;
			objIPADDevInfo.FWVersion = objIPADDevInfoX.FWVersion;
			objIPADDevInfo.Version = objIPADDevInfoX.Version;
			objIPADDevInfo.PID = objIPADDevInfoX.PID;
			objIPADDevInfo.VID = objIPADDevInfoX.VID;
			
			if (objDevInfo instanceof IPADDevInfo) {
				objDevInfo.Model = objIPADDevInfoX.Model;
				objDevInfo.DevicePath = objIPADDevInfoX.DevicePath;
				objDevInfo.Serial = objIPADDevInfoX.Serial;
				objDevInfo.FWVersion = objIPADDevInfoX.FWVersion;
				objDevInfo.Version = objIPADDevInfoX.Version;
				objDevInfo.PID = objIPADDevInfoX.PID;
				objDevInfo.VID = objIPADDevInfoX.VID;
			}
			return ResultCode;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return IPAD_OP_ERR;
		}
	}
	
	/**
	 * Queries the device only while the open flag is 1; otherwise it returns whatever was cached
	 * before, which has null and zero fields if nothing was ever cached.
	 */
	public IPADDevInfo MTIPADGetIPADInfoData() {
			try {
				if(IsMTIPADOpen==1) {
					MTIPADGetIPADInfo(objIPADDevInfo);
		        }
				
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		return objIPADDevInfo;
	}
	
	/**
	 * The package-private byte fields are written by native code; MTIPADRequestDeviceStatus
	 * derives the public unsigned short fields from them.
	 */
	public class DEV_STATE_STAT
        {
            byte    nDeviceState;
            byte    nSessionState;
            byte    nDeviceStatus;
            byte    nDevCertStatus;
            byte    nHWStatus;
            
            public short sDevState;
            public short sSessState;
            public short sDevStatus;
            public short sDevCertStatus;
            public short sHWStatus;
        }
        
        private DEV_STATE_STAT objDevState = new DEV_STATE_STAT();

        /**
         * Filled by the native PIN call. The worker blanks its fields after fClearEPB is set.
         */
        public class PIN_DATA
        {
            public byte opStatus;
            public String KSN;
            public String EPB;
        }
        
        private PIN_DATA objPinDataInfo = new PIN_DATA();
		
		public class USER_ENTRY_DATA 
		{
			public byte opStatus;
            public String MSRKsn;
            public String EDB;
        }
		private USER_ENTRY_DATA objUserEntryDataIn = new USER_ENTRY_DATA();
		/**
		 * Set after a user-entry or PIN request; the worker clears the matching result object and
		 * then resets the flag.
		 */
		private boolean fClearEDB = false;
		private boolean fClearEPB = false;
		
		public class CARD_DATA
		{
			public byte datatype;				
			public byte OperationStatus;
			public byte CardStatus;
			public byte CardType;
			
			public byte Track1Length;
			public byte Track2Length;
			public byte Track3Length;

			public byte EncTrack1Length;
			public byte EncTrack2Length;
			public byte EncTrack3Length;
			public byte EncMPLength;

			public byte Track1Status;
			public byte Track2Status;
			public byte Track3Status;
			public byte EncTrack1Status;
			public byte EncTrack2Status;
			public byte EncTrack3Status;
			public byte EncMPStatus;

			public String MPSTS;
			public String Track1;
			public String Track2;
			public String Track3;
			public String EncTrack1;
			public String EncTrack2;
			public String EncTrack3;
			public String EncMP;
					
			public String KSN;      
		}
		
		/**
		 * Replaced on each MTIPADRequestCard call; the manual-entry calls fill whichever instance
		 * is current.
		 */
		private CARD_DATA objCardDataInfo = new CARD_DATA();

		/**
		 * Data holds the raw bytes from native code, Sig_Length is how many of them are valid, and
		 * SigData is their unsigned copy.
		 */
		public class SIG_DATA
		{
				public byte[] Data;
				public int Sig_Length;
				public short[] SigData;
		
		}
		
		private SIG_DATA objSigDataInfo = new SIG_DATA();

		public class IPADGenericData {
			public String data;
		}
        
        public int getFnKeyPressed()
        {
        	// A stored -3 reads as 253. After the reset, reading again before a new key press
        	// returns 255.
        	int currentIpadKeyPressed = fnKeyPressed[0]&0xff;
        	fnKeyPressed[0] = -1;
        	return currentIpadKeyPressed;
        }
		
        /**
         * Resolves the name against the directory holding the main DLL and returns the file's
         * bytes as lowercase hex, or an empty string on failure; the outcome can be read
         * afterwards through getOpStatusCode.
         */
        public String sGetHexStrFromFile(String srFileName)
        {
                sFileName = srFileName;
                sFileHexString = "";

                AccessController.doPrivileged(new PrivilegedAction()
                {
                		public Object run()
                		{
                			Path dllDir = Paths.get(jniFullPath).toAbsolutePath().getParent().normalize();
                			// A name such as ..\other.bin normalizes to a path outside dllDir. The
                			// startsWith test then fails and the file is not read.
                			Path file = dllDir.resolve(sFileName).normalize();
                			String srFile = file.toString();
                			long fileSize = getFileSize(srFile);
                			// A missing file has size -1; clamping to 0 keeps the array allocation
                			// from throwing, and the failed read that follows takes the error
                			// path.
                			byte[] certBuf = new byte[(int)Math.max(fileSize, 0)];
                		
                			if (file.startsWith(dllDir) && getBytesFromFile(srFile, certBuf) == 0)
                			{
                					sFileHexString = getHexStringFromByteArray(certBuf, (int) fileSize);
                					
                					opStatusCode[0] = 0;
                					return sFileHexString;
                			}
                			else
                			{
                					opStatusCode[0] = IPAD_OP_ERR;
                					
                					return sFileHexString;
                			}
                		}
                });
                // The value returned by doPrivileged is ignored; the action leaves its result in
                // the field instead.
                return sFileHexString;
        }
        
        public int getOpStatusCode()
        {
        	int currentIpadErrCode = 0;
        	// Negative status bytes are reported unsigned, so IPAD_OP_ERR (-1) reads as 255. The
        	// reset means a second read with no new operation also gives 255.
        	if(opStatusCode[0] < 0)  {
        		currentIpadErrCode = (opStatusCode[0]&0xff);
        	} else {
        		currentIpadErrCode = opStatusCode[0];
        	}
        	opStatusCode[0] = -1;
        	return currentIpadErrCode;
        }
        
        private static String getHexStringFromByteArray(byte[] bArray, int arrLen)
        {
                String sHexString="";
                for(int i=0; i<arrLen; i++){
                        // Adding 0x100 forces three hex digits and dropping the first keeps zero
                        // padding: 0x0A becomes "10a" and then "0a".
                        sHexString += Integer.toString( ( bArray[i] & 0xff ) + 0x100, 16).substring( 1 );
                }
                return sHexString;
        }
        
        /**
         * Expects an even-length string of hex digits, two per byte, so "0aff" yields {0x0A,
         * (byte)0xFF}. An odd length makes charAt(i + 1) throw.
         */
        private static byte[] convertHexStrToByteArray(String sHex)
        {
        	int len = sHex.length();
        	byte[] data = new byte[len / 2];
        	for (int i = 0; i < len; i += 2) {
        		data[i / 2] = (byte) ((Character.digit(sHex.charAt(i), 16) << 4)
        				+ Character.digit(sHex.charAt(i + 1), 16));
        	}
        	return data;
        }
        
        public byte[] HexStrToByteArray(String sHex)
        {
        	return convertHexStrToByteArray(sHex);
        }
        
        public long GetDeviceConnectionStatus()
        {
			// Reads only the open flag, which changes only when MTIPADOpen or MTIPADClose
			// succeeds; the worker compares this value against ulCRStatus.
			int iConStatus = (IsMTIPADOpen == 1) ? 1:0;
			return iConStatus;
        }
        public int MTIPADLibStatus()
        {
        	// 1 before loading, 0 when the DLL loaded and the worker started, 2 when the DLL file
        	// is missing, and -1 when loading threw.
        	return iJMTIPADAppletStatus;
        }
        
        /**
         * Synchronized and guarded by initCalled so it runs once. The DLLs must be installed
         * before LoadJNILib, because loading only proceeds when the file exists.
         */
        @Override
        synchronized public void init() {
        
            if (initCalled) return;
            initCalled = true;
     		bNotify = true;
        	
            mainWin = JSObject.getWindow(this);
            winDoc= (JSObject)mainWin.getMember("document");
            String JSBrowerName = (String) mainWin.eval("window.navigator.appName.toLowerCase()");
            installJNI();
            LoadJNILib(jniFullPath);
        }
        
		/**
		 * Builds both DLL paths from the system directory, reads the code base URL with
		 * privileges, then downloads the files using the copy method chosen by the dll_auto_update
		 * parameter.
		 */
		private void installJNI() {
			DebugMsg("+installJNI");
			String strWinSysDir = GetDirToLoadDLL();
			jniFullPath = strWinSysDir + jniFileName;
			jniFullPath2 = strWinSysDir + jniFileName2;
			DebugMsg("jniFullPath =  " + jniFullPath);
			String sDllAutoUpdate = "";

			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {
						URL urlBase = getCodeBase();					
						DebugMsg("installJNI::urlBase =  " + urlBase.toString());
						urlSource = urlBase.toString();
						DebugMsg("installJNI::urlSource =  " + urlSource);
					} catch (Exception e) {
					    e.printStackTrace();
					}
					return null;
				}
			});
			
			sDllAutoUpdate = getParameter( "dll_auto_update");
			
			DebugMsg("dll_auto_update = "+sDllAutoUpdate);
			// a missing parameter is treated like "Yes"
			if(sDllAutoUpdate == null || sDllAutoUpdate.compareToIgnoreCase("Yes")==0)
			{
				DebugMsg("dll_auto_update: Yes");
				// copyJNIFile2 replaces an existing file whose digest differs, while copyJNIFile
				// keeps any existing file as it is; both check downloaded bytes before writing
				// them.
				copyJNIFile2(urlSource + jniFileName, jniFullPath, SHA1_OF_JMTIPADLIBR_DLL_FILE);
				copyJNIFile2(urlSource + jniFileName2, jniFullPath2, SHA1_OF_MTIPADLIBR_DLL_FILE);
			}
			else
			{    
				DebugMsg("dll_auto_update: No");
				copyJNIFile(urlSource + jniFileName, jniFullPath);
				copyJNIFile(urlSource + jniFileName2, jniFullPath2);
			}
			DebugMsg("-installJNI");
		}
		
		private String urlSource = "";
		private int iJMTIPADAppletStatus = 1;
			
		/**
		 * Downloads only when the destination is missing. The expected digest is picked by
		 * comparing the destination against jniFullPath2.
		 */
		private void copyJNIFile(String strURL, String strFile) {
			final String srcURL = strURL;
			final String destFile = strFile;
			final String expectedSHA = destFile.equals(jniFullPath2) ? SHA1_OF_MTIPADLIBR_DLL_FILE : SHA1_OF_JMTIPADLIBR_DLL_FILE;

			File jniFile = new File(destFile);
			if (jniFile.exists()) {
				boolean bIsOk = true;

				if (bIsOk)
				{ 
					return;
				}
			}

			// The download is read byte by byte into memory and its digest is checked before
			// anything is written, so a mismatch leaves the destination untouched.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					URL url;
					try {
						url = new URL(srcURL);
						url.openConnection();
						
						InputStream inStream = url.openStream();
						ByteArrayOutputStream downloaded = new ByteArrayOutputStream();

						int oneChar;
						while ((oneChar = inStream.read()) != -1) {
							downloaded.write(oneChar);
						}
						inStream.close();

						byte[] fileData = downloaded.toByteArray();
						if (!sha1Matches(fileData, expectedSHA)) {
							DebugMsg("Downloaded DLL does not match expected SHA1 = " + expectedSHA);
							return null;
						}
						FileOutputStream fOutStream = new FileOutputStream(new File(destFile));
						fOutStream.write(fileData);
						fOutStream.close();

					} catch (MalformedURLException e) {
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			});

		}
		
		/**
		 * Returns early when the local file's digest equals comparedSHA; otherwise it downloads,
		 * checks and overwrites the file.
		 */
		private void copyJNIFile2(String strURL, String strFile, String comparedSHA) {
			final String srcURL = strURL;
			final String destFile = strFile;
			final String expectedSHA = comparedSHA;

			File jniFile = new File(destFile);
			boolean bIsOk = false;
			if (jniFile.exists()) {
				// CalculateSHA1 returns an empty string when the file cannot be read, which never
				// equals a 40-character digest, so the file is fetched again.
				String SHA1ofLocalFile = CalculateSHA1(strFile);
				bIsOk = SHA1ofLocalFile.equalsIgnoreCase(comparedSHA);

				if (bIsOk)
				{ 
					return;
				}
				DebugMsg("DLL is NOT current.");
				DebugMsg("Expected SHA1 = " + comparedSHA);
			}

			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					URL url;
					try {
						url = new URL(srcURL);
						DebugMsg("Opening connection to " + srcURL + "...");
						url.openConnection();
						InputStream inStream = url.openStream();
						ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
						
						int oneChar;
						while ((oneChar = inStream.read()) != -1) {
							downloaded.write(oneChar);
						}

						inStream.close();

						byte[] fileData = downloaded.toByteArray();
						if (!sha1Matches(fileData, expectedSHA)) {
							DebugMsg("Downloaded DLL does not match expected SHA1 = " + expectedSHA);
							return null;
						}
						FileOutputStream fOutStream = new FileOutputStream(new File(destFile));
						fOutStream.write(fileData);
						fOutStream.close();

					} catch (FileNotFoundException e) {
						DebugMsg("FileNotFoundException:" + e.getMessage());
					} catch (MalformedURLException e) {
						DebugMsg("MalformedURLException" + e.getMessage());
					} catch (IOException e) {
						DebugMsg(e.toString());
						e.printStackTrace();
					}
					return null;
				}
			});

		}
		
		/**
		 * Loads the DLL only if the file exists, then starts polling through ConnectDevice. The
		 * method returns 0 on every path; the outcome is recorded in iJMTIPADAppletStatus.
		 */
		public long LoadJNILib(String sDllFullPath) 
		{
			DebugMsg("LoadJNILib: START!");

			jniPathFilename = sDllFullPath;
			DebugMsg("LoadJNILib:jniPathFilename = " + jniPathFilename);

			File dllFile = new File(jniPathFilename);
			if (dllFile.exists())
			{

				AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						try {
							System.load(jniPathFilename);
							// Forces the first poll to push a status to the page.
							ulCRStatus = -1;

							if (ConnectDevice()){
								DebugMsg("ConnectDevice - LoadJNILib: Done DLL Load and Start!");
								iJMTIPADAppletStatus = 0;
								return 1;
							}
							else
							{
								DebugMsg(jniPathFilename + "does not exist. Cannot run Applet. ");
								iJMTIPADAppletStatus = 2;
								return 0;
							}

						} catch (java.lang.UnsatisfiedLinkError e)
						{
							DebugMsg(e.getMessage());
							iJMTIPADAppletStatus = -1;
							return 0;
						}
						catch (Exception e)
						{
							DebugMsg(e.getMessage());
							iJMTIPADAppletStatus = -1;
							return 0;
						}

					}
				});
			}
			else
			{
				DebugMsg(jniPathFilename + "does not exist. Cannot run Applet. ");
				iJMTIPADAppletStatus = 2;
			}
			return 0;
		}

		/**
		 * Starts at most one worker, and only when the main DLL file exists and no worker
		 * reference is held.
		 */
		public boolean ConnectDevice() {
			File dllFile = new File(jniFullPath);
			if (dllFile.exists() && worker == null)  {
				worker = new Thread() {
					public void run() {
						try {
							while (!interrupted()) {
								// Each poll waits 5000 ms first, so the earliest page update comes
								// about five seconds after loading.
								Thread.sleep(5000);
								if (nCnt < 5) {
									++nCnt;
									ulCRStatus = -1;
								}
								ulCRStatTmp = GetDeviceConnectionStatus();
								if(ulCRStatus != ulCRStatTmp){
									ulCRStatus = ulCRStatTmp;
									if(bNotify) UpdateIPADConStatus();
								}
								// Wipes the PIN result one poll after MTIPADRequestPIN flags it.
								if(fClearEPB) 
								{
									objPinDataInfo.EPB = "";
									objPinDataInfo.KSN = "";
									objPinDataInfo.opStatus = 0;
									fClearEPB = false;
								}
								if(fClearEDB) 
								{
									objUserEntryDataIn.EDB = "";
									objUserEntryDataIn.MSRKsn = "";
									objUserEntryDataIn.opStatus = 0;
									fClearEDB = false;
								}
							}
						} 
						catch (InterruptedException e) {
							
						}
						DebugMsg("run(): THREAD END");
					}
				};
				worker.start();
			}
			return true;
		}
		
		public void start(){
			
		}
		/**
		 * Clearing the reference lets a later ConnectDevice start a new worker.
		 */
		public void stop() {
			if (worker != null && worker.isAlive()) {
				worker.stop();
				worker = null;
			}
			System.runFinalization();
			System.gc();
		}

		public void destroy() {
			if (worker != null && worker.isAlive()) {
				worker.stop();
				worker = null;
			}
		}


		/**
		 * Adds a rotating file handler to the named logger at INFO level and registers the logger
		 * with the LogManager.
		 */
		private Logger createLog(String loggerName) throws Exception {

			FileHandler hFile = new FileHandler("c:\\JMSRLog.txt", 500000, 10); // 500000 Bytes size and 10 files
			hFile.setFormatter(new SimpleFormatter());
			LogManager lm = LogManager.getLogManager();
			Logger logger = Logger.getLogger(loggerName);            
			logger.setLevel(Level.INFO);
			logger.addHandler(hFile);
			lm.addLogger(logger);
			return logger;
		}
		
		private boolean isVista() 
		{
			return System.getProperty("os.name").indexOf("Vista") >= 0;
		}


		private boolean isNT() {
			String osName = System.getProperty("os.name");
			// Plain substring tests, so any os.name containing "7", such as "Windows 7", counts.
			return osName.indexOf("NT") >= 0 || osName.indexOf("2000") >= 0
					|| osName.indexOf("2003") >= 0 || osName.indexOf("XP") >= 0
					|| osName.indexOf("7") >= 0;
		}

		private boolean isWindows7() {
			return System.getProperty("os.name").indexOf("Windows 7") >= 0;
		}

		private boolean isWindows8() {
			return System.getProperty("os.name").indexOf("Windows 8") >= 0;
		}

		private boolean isWindowsVersionGT7(){
			DebugMsg("+ isWindowsVersionGT7");
			boolean isWindowsOS = false;
			boolean isOSVerGT7 = false;
			
			DebugMsg("os.name is " + System.getProperty("os.name"));
			DebugMsg("os.version is " + System.getProperty("os.version"));
			
			isWindowsOS = System.getProperty("os.name").indexOf("Windows") >= 0;
			// Compares os.version against 6.1 with module-version ordering: "10.0" and "6.1" give
			// true and "6.0" gives false. An unparsable version throws, which the caller in
			// GetDirToLoadDLL catches.
			isOSVerGT7 = Version.parse(System.getProperty("os.version")).compareTo(Version.parse("6.1"))>=0;
			
			DebugMsg("isWindowsOS is "+isWindowsOS);
			DebugMsg("isOSVerGT7 is "+isOSVerGT7);

			DebugMsg(System.getProperty("os.version"));
			DebugMsg("isOSVerGT7 is "+isOSVerGT7);
			
			DebugMsg("+ isWindowsVersionGT7");
			
			
			if(isWindowsOS && isOSVerGT7)
				return true;
			else 
				return false;
			
		}

		/**
		 * Calls a page JavaScript function by name; any exception the call throws is swallowed.
		 */
		private void callJSFunction(String functionName, String... params) {
			if (mainWin == null) {
				return;
			}
			try {
				mainWin.call(functionName, params);
			} catch (Exception e) {

			}
		}
		
		private void UpdateIPADConStatus() {
			String[] data = {"IPAD-Device Disconnected."};
			// Only a status of 1 counts as connected; 0 and -1 both send the disconnected text.
			if(ulCRStatus == 1){
				data[0] = "IPAD-Device Connected.";
			}	
			callJSFunction("UpdateIPADConStatus", data);
		   }

		/**
		 * Returns -1 for a missing path or a directory.
		 */
		private static long getFileSize(String filename)
		{
			long fileSize;
			File file = new File(filename);
		    if (file.exists() && file.isFile()) {
		    	fileSize = file.length();
		    } else {
		    	DebugMsg("File doesn't exist");
		    	fileSize = -1;
		    }
		    return fileSize;
		}
		
		/**
		 * Fills the array exactly, returning 0 on success and -1 on any failure. A file shorter
		 * than the array fails, and a longer one has only its first bytes.length bytes read.
		 */
		private static int getBytesFromFile(String srFile, byte[] bytes)
		{
			 File file;
			 int RC = 0;
		    try{
		        file = new File(srFile);
		        InputStream is = new FileInputStream(file);
		
		        // Get the size of the file
		        long length = file.length();
		
		        if (length > Integer.MAX_VALUE) {
		            // file is too large
		        	RC = -1;
		        	return RC;
		        }
		
		        // Read in the bytes
		        int offset = 0;
		        int numRead = 0;
		        while (offset < bytes.length
		               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
		            offset += numRead;
		        }
		
		        // Ensure all the bytes have been read in
		        if (offset < bytes.length) {
		            throw new IOException("Could not completely read file "+file.getName());
		        }
		
		        // Close the input stream
		        is.close();
		        RC = 0;
		        return RC;
		    }catch(Exception e){
		    	RC = -1;
		    	return RC;
		    }
		}
		
		private String tempDir = "";
		private int iResult = 0;
		/**
		 * Appends sysWOW64 when the ProgramFiles(x86) variable exists and system32 otherwise,
		 * ending with a separator so file names can be added directly; C:\Windows on 64-bit
		 * Windows gives C:\Windows\sysWOW64\. If none of the OS checks match, WinDir is returned
		 * without a separator.
		 */
		private String GetDirToLoadDLL() {
			tempDir = "";
			iResult = 0;

			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {

						isWindowsVersionGT7();
						
						String strDirSep = "\\";
						tempDir = System.getenv("WinDir");
						boolean is64bit = false;
						if (isVista() || isNT() || isWindows8() || isWindowsVersionGT7() ) {
							if (System.getProperty("os.name").contains("Windows")) {
								is64bit = (System.getenv("ProgramFiles(x86)") != null);
							} else {
								is64bit = (System.getProperty("os.arch").indexOf("64") != -1);
							}
							if (is64bit) {
								tempDir += strDirSep + "sysWOW64" + strDirSep;
							} else {
								tempDir += strDirSep + "system32" +  strDirSep;
							}
						}
						return iResult;
					} catch (Exception e) {
						DebugMsg(e.toString());

						iResult = -1;
						return iResult;
					}
				}
			});
			return tempDir;
		}
		
		/**
		 * The body is empty, so every debug message is discarded.
		 */
		private static void DebugMsg(String msg) {
		}
		private void PrintArray(byte[] aryData, int aryLen)
	    {
	    	for(int i=0; i< aryLen; i++)
	    	{
	    		System.out.print(aryData[i]+ " ");
	    	}
	    	DebugMsg ("Array Len = " + aryData.length);	
	    }


		private static boolean sha1Matches(byte[] data, String expectedSHA) {
			try {
				// "SHA" is the standard Java algorithm name for SHA-1. Any exception counts as a
				// mismatch, so the download is rejected.
				MessageDigest md = MessageDigest.getInstance("SHA");
				byte[] digest = md.digest(data);
				return getHexStringFromByteArray(digest, digest.length).equalsIgnoreCase(expectedSHA);
			} catch (Exception e) {
				return false;
			}
		}

		 /**
		  * Hashes the whole file and returns lowercase hex. A missing file gives size -1, the
		  * allocation then throws, and the empty result string is returned.
		  */
		 public static String CalculateSHA1 (String targetFile) {
			byte[] resultSHA1bytes;
			String resultSHA1="";
			byte[] inputData;
			String debugMsg = "Calculated SHA1 of the current DLL file : ";	  

			debugMsg += targetFile;

			try {
				long fileLen = getFileSize(targetFile); // Cannot exceed the 'int' value range - Otherwise, Exception
				inputData = new byte[(int)fileLen];//Read the input file to this byte array.
				int RC = getBytesFromFile(targetFile, inputData);
				if (RC == 0)
				{
					MessageDigest md;
					md = MessageDigest.getInstance("SHA");
					md.update(inputData);
					//Get 20 byte SHA-1 result.
					resultSHA1bytes = md.digest();
					resultSHA1 = getHexStringFromByteArray(resultSHA1bytes, resultSHA1bytes.length);
				}
				
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			DebugMsg(debugMsg + " = " +resultSHA1);
			return resultSHA1;
		 }

}
