/*
 * Queues an account-creation request on a proxy server and parses the server's reply, updating
 * ExpressSettings and notifying registered listeners. RequestAccountCreate builds an inner
 * AccountCreate bound to the lazily created singleton, so every request shares that singleton's
 * listener list, which csLock guards. The server uses ConstructURL to build the request, then
 * calls ProcessResponse. That method reads "!@~"-separated tokens: an "error" token reports
 * failure, while a "success" token starts a scan that records auid values and collects the values
 * listed under the pref whose name matches the request's channel.
 */
package com.handmark.express.common;

import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;
import java.util.ArrayList;

public class SuperCallAccountMgmt {

    /**
     * Created on first use by getInstance, which is synchronized on the class so two first callers
     * cannot create two instances.
     */
    private static SuperCallAccountMgmt mInstance = null;
    /**
     * Guards mListeners against registration racing with the notification loops in
     * ProcessResponse.
     */
    private static Object csLock = new Object();

    /**
     * Stays null until the first listener registers; listeners are never removed, and one added
     * twice is called twice.
     */
    private ArrayList<OnAccountCreateListener> mListeners = null;

    private static synchronized SuperCallAccountMgmt getInstance() {
        if (mInstance == null ) {
            mInstance = new SuperCallAccountMgmt();
        }
        return mInstance;
    }

    public static void RequestAccountCreate(SupercallProxyServer ps,String channel) {
        // An inner-class instance needs an enclosing instance, hence getInstance().new; the
        // request reads the singleton's listeners when the response arrives, so listeners
        // registered after queuing are still notified.
        ps.Items.add(getInstance().new  AccountCreate(channel));
    }
    
    public static void setOnAccountCreateListener(OnAccountCreateListener l)
    {
    	synchronized (csLock)
    	{
	    	SuperCallAccountMgmt mgmt = getInstance();
	    	if (mgmt.mListeners == null)
	    		mgmt.mListeners = new ArrayList<OnAccountCreateListener>();
	    	mgmt.mListeners.add(l);
    	}
    }

    private class AccountCreate implements ISupportSupercall {

        private static final String TAG="express:AccountCreate";
        private static final String ProductID="ACC";
        private static final String FeedID="create";
        private static final String PREF="pref";
        
        /**
         * Filled by ProcessResponse with the values of the matching pref and handed out by
         * getResponseContent.
         */
        private ArrayList<String> prefs = new ArrayList<String>();
        
        /**
         * Lowercased only for comparison in ProcessResponse; pref names from the response are
         * compared as received, and the unchanged value is passed to setAccountCreated.
         */
        private String mChannel = "";
        
        public AccountCreate(String channel)
        {
        	mChannel = channel;
        }

        public void ConstructURL(int index, StringBuilder sbURL) {
            // The helper receives "api_ver" as the parameter name, and the version value is
            // appended to sbURL right after it.
            SupercallProxyServer.AccountMgmtURLElement(index,getCommand(),"api_ver",sbURL);
            sbURL.append("8.0");
        }

        public String getCommand() {
            // Yields "ACC_create".
            return String.format("%1$s_%2$s",ProductID,FeedID);
        }

        public Object getResponseContent() {
            return prefs;
        }

        public String getDesc() {
            return TAG;
        }

        public int getCallId() {
            return 400;
        }

        public boolean ProcessResponse(MppServerBase ps) throws EOFException
        {
            boolean bRet = true;

            com.handmark.mpp.debug.Diagnostics.d(TAG,"ProcessResponse");
            String sz;
            ProxyServerBase prxSrvr = (ProxyServerBase)ps;
            // Tokens in this response use "!@~" rather than the parser's default delimiter.
            prxSrvr.setDelimiter("!@~");

            sz = prxSrvr.NextToken();

            // indexOf matches the word anywhere in the token, and "error" is tested before
            // "success".
            if(sz.indexOf("error") >=0)
            {
                bRet = false;
                ExpressSettings.getInstance().setAccountCreateInProcess(false);
                prxSrvr.HandleError(sz);
                // must return here after error
                synchronized (csLock) {
                if ( mListeners != null ) {
                	for (OnAccountCreateListener l : mListeners) {
                		l.onCreateFailed();
                	}
                }
                }
                return bRet;
            }
            else if(sz.indexOf("success") >=0)
            {
                // Holds the text after ":=" of the latest pref token; it stays empty until one is
                // read, so values before the first pref are normally not collected.
                String channel_of_pair = "";
                int read_pos = 0;
                String channel = mChannel.toLowerCase();

                // Only a prefcnt token ends this loop; tokens other than auid are skipped, and
                // running off the end makes NextToken throw EOFException out of this method.
                while (true) {
                    sz = prxSrvr.NextToken();
                    //values prefcnt:=3
                    if(sz.indexOf("prefcnt:=")==0) {

                        /*
                         * The prefcnt value is not used;
                         * the closing "</" tag ends the parsing loop.
                         */

                        read_pos = prxSrvr.getReadPos();
                        sz = prxSrvr.NextToken();
                        while (true) {
                            // Example: with channel "News" and the tokens "pref:=news", "a", "b",
                            // "pref:=sports", prefs becomes [a, b] and the second pref stops the
                            // scan; a non-matching pref met before any value is collected only
                            // replaces channel_of_pair.
                            if((sz.indexOf(PREF) ==0)) {
                                if( prefs.size() > 0) {
                                    // a further pref after values were collected ends parsing
                                    break;
                                }
                                // Splits on every ":=", so pairs[1] is the text between the first
                                // and any second ":=".
                                String[] pairs = sz.split(":=", -1);
                                channel_of_pair = pairs[1];
                            } else if (sz.indexOf("</")==0) {
                                /*
                                 * reset to the read pos before the closing tag
                                 * so it can be read again
                                 */
                                prxSrvr.setReadPos(read_pos);
                                // Rewinds to the start of the "</" token so the next reader sees
                                // it again.
                                break;
                            } else if (channel_of_pair.equals(channel)) {
                                prefs.add(sz);
                            }

                            /*
                             * save read pos before reading the next token
                             */
                            read_pos = prxSrvr.getReadPos();
                            sz = prxSrvr.NextToken();
                        }
                        // prxSrvr will throw eof exception for all bad sizes

                        // store the channel created; the next channel may now create its own
                        ExpressSettings.getInstance().setAccountCreated(mChannel);
                        ExpressSettings.getInstance().setAccountCreateInProcess(false);
                        synchronized (csLock) {
                        if ( mListeners != null ) {
                        	for (OnAccountCreateListener l : mListeners) {
                        		l.onCreateSucceeded();
                        	}
                        }
                        }
                        break;
                    } else if(sz.indexOf("auid:=") == 0) {//get auid
                        // An empty auid leaves the stored AUID unchanged.
                        String auid = sz.substring("auid:=".length());
                        if (auid.length() !=0) {
                        	Diagnostics.i(TAG, "AUID=" + auid);
                            ExpressSettings.getInstance().setAUID(auid);
                        }
                    }
                }
            }
            // True on the success path, and also when the first token holds neither word, in which
            // case no listener is notified and the in-process flag is left as it was.
            return bRet;
        }
    }

}
