/*
 * Receives cloud-to-device push messages, reads their XML payload and posts a notification for the
 * pushed story once its alerts folder has been refreshed. onRegistered hands the new token to an
 * MppPushRegistration request on a background thread. onMessage clears the per-message fields,
 * fills them through the inner SAX handler, picks an alerts folder id and starts an MppRSS request
 * for it with this receiver as the progress callback. onFinishedProgress reads the same fields to
 * find the story in ItemsDataCache and build the notification. Those fields are therefore state
 * shared between the two steps, and each new message overwrites them.
 */
package com.handmark.mpp.PEX;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppPushRegistration;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class C2DMReceiver extends C2DMBaseReceiver implements ISupportProgress {
    /**
     * Id of the pushed story, taken from the item element's id attribute. onFinishedProgress looks
     * for this story inside the alerts folder. It is null when the attribute is absent.
     */
    protected String mItemId = "";

    /**
     * Folder name taken from the push element's fn attribute and matched against bookmark labels
     * to choose the folder to refresh. It is null when fn is absent, and the check in onMessage
     * allows for that.
     */
    protected String mFolderName = "";

    /**
     * Text of the title element; it becomes the notification's content title.
     */
    protected String mTitle = "";

    /**
     * Text of the description element; it becomes the notification's ticker text.
     */
    protected String mDescription = "";

    /**
     * Id of the folder that is refreshed and then searched for the story. If it is still empty
     * after the lookup in onMessage, no request is started and no notification follows.
     */
    protected String mAlertFolderId = "";

    /**
     * Stored in onMessage just before the request thread starts, so that onFinishedProgress has a
     * context for its intents.
     */
    protected Context mContext = null;

    private static final String TAG = "mpp:C2DMReceiver";

    public C2DMReceiver() {
        super(TAG);
    }

    /**
     * Resets the parsed fields before each message, so a push that omits an element cannot reuse a
     * value from the previous push. mContext is not reset.
     */
    protected void clear() {
        mItemId = "";
        mFolderName = "";
        mTitle = "";
        mDescription = "";
        mAlertFolderId = "";
    }

    /**
     * Called when a registration token has been received.
     * 
     * @param context the Context
     * @param registrationToken the registration ID as a String
     */
    @Override
    public void onRegistered(Context context, String registrationToken) {
        Diagnostics.d(TAG, "onRegistered");

        // Send push registration
        MppPushRegistration pReg = new MppPushRegistration(registrationToken, false);
        // The server call runs on its own thread, so onRegistered returns without waiting for it.
        new Thread(pReg).start();
    }

    /**
     * Called when the device has been unregistered.
     * 
     * @param context the Context
     */
    @Override
    public void onUnregistered(Context context) {
        Diagnostics.d(TAG, "onUnregistered");
    }

    /**
     * Called when a registration or unregistration error has occurred.
     * 
     * @param context the Context
     * @param errorId an error message
     */
    @Override
    public void onError(Context context, String errorId) {
        Diagnostics.e(TAG, "onError - " + errorId);
    }

    /**
     * Called when a new message is received
     * 
     * @param context the Context
     * @param intent the Intent carrying the message
     */
    @Override
    public void onMessage(Context context, Intent intent) {
        Diagnostics.d(TAG, "onMessage");
        // A push can start the app's process, so the caches find their context here.
        Configuration.setApplicationContext(context);
        Object o = null;
        byte[] msg = null;

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The payload is read from the "message" extra. With no extras or no such extra, the
            // method does nothing at all.
            o = extras.get("message");
            if (o != null) {
                if (o instanceof String) {
                    // Only a String payload is turned into bytes. Any other type leaves msg null,
                    // so building the stream below throws inside the try block. The catch-all logs
                    // it and the method goes on with the cleared, empty fields.
                    msg = ((String) o).getBytes();
                }
                clear();

                try {

                    InputStream stm = new ByteArrayInputStream(msg);

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    // Namespace awareness makes the parser report local names as strippedName,
                    // which the handler compares against bare tag names such as "item".
                    spf.setNamespaceAware(true);
                    // Do not resolve external entities in pushed XML
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SAXParser sp = spf.newSAXParser();

                    XMLReader xr = sp.getXMLReader();
                    myXmlHandler mh = new myXmlHandler();
                    xr.setContentHandler(mh);

                    // Parsing is synchronous, so the handler has written the fields by the time
                    // this returns. For example, <push fn="Scores"><item
                    // id="42"><title>T</title><description>D</description></item></push> yields
                    // folder "Scores", item "42", title "T" and description "D".
                    xr.parse(new InputSource(stm));

                } catch (IOException e) {
                    // Every parse failure is only logged. Fields set before the error keep their
                    // values, and folder selection still runs.
                    Diagnostics.e(TAG, e);
                } catch (SAXException e) {
                    Diagnostics.e(TAG, e);
                } catch (ParserConfigurationException e) {
                    Diagnostics.e(TAG, e);
                } catch (Exception e) {
                    Diagnostics.e(TAG, e);
                }

                Diagnostics.i(TAG, "itemid=" + mItemId + " description=" + mDescription);

                // The default alerts bookmark is used unless fn names a different label. In that
                // case the labelled bookmark is used only if it is itself an alert folder.
                // Example: default label "Alerts" and fn "Scores" give the Scores id if Scores is
                // an alert folder, otherwise the Alerts id. With no default alerts bookmark, the
                // id stays empty even when fn names a folder.
                Bookmark  alertsBookmark = GroupDataCache.getInstance().getAlertsBookmark();
                if (alertsBookmark != null)
                {
                    mAlertFolderId = alertsBookmark.Id;
                    if (mFolderName != null && !alertsBookmark.Label.equals(mFolderName))
                    {
                        // The folder name is matched against bookmark labels
                        alertsBookmark = GroupDataCache.getInstance().getBookmarkWithLabel("", mFolderName);
                        if (alertsBookmark != null && alertsBookmark.isAlert()){
                            mAlertFolderId = alertsBookmark.Id;
                        }
                    } 
                }

                if (mAlertFolderId.length() > 0) {

                    // Request an update for this alerts folder
                    MppRSS ps = new MppRSS(this, mAlertFolderId, true);
                    // This must be set before the thread starts, because the completion callback
                    // builds its intents from it.
                    mContext = context;
                    new Thread(ps).start();
                }
            }
        }
    }

    /**
     * SAX handler that writes straight into the receiver's fields. Text is collected only from the
     * start of an item, title or description element up to the next end tag. Only the title and
     * description ends store that text.
     */
    private class myXmlHandler extends DefaultHandler {
        /* Tags and attributes of interest */
        private static final String tagPush = "push";

        private static final String tagItem = "item";

        private static final String tagTitle = "title";

        private static final String tagDescription = "description";

        /**
         * Attribute names: id is read from item and fn from push.
         */
        private static final String id = "id";

        private static final String fn = "fn";

        /* ======================================================= */
        private StringBuilder sbToken = null;

        @Override
        public void startElement(String nsURI, String strippedName, String fullName,
                Attributes attributes) {
            if (strippedName.equals(tagPush)) {
                // getValue returns null when the attribute is missing, so the folder name can
                // become null here.
                mFolderName = attributes.getValue(fn);
            } else if (strippedName.equals(tagItem)) {
                // The buffer started for item is discarded at the next end tag, because only title
                // and description keep their text.
                mItemId = attributes.getValue(id);
                sbToken = new StringBuilder();
            } else if (strippedName.equals(tagTitle)) {
                sbToken = new StringBuilder();
            } else if (strippedName.equals(tagDescription)) {
                sbToken = new StringBuilder();
            }
        }

        @Override
        public void endElement(String nsURI, String strippedName, String fullName)
                throws SAXException {
            if (strippedName.equals(tagTitle)) {
                if (sbToken != null) {
                    mTitle = sbToken.toString();
                }
            } else if (strippedName.equals(tagDescription)) {
                if (sbToken != null) {
                    mDescription = sbToken.toString();
                }
            }
            // Cleared on every end tag. Text that follows a nested closing tag is ignored until
            // the next start tag, and each stored value holds only the text since its own start
            // tag.
            sbToken = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may split one element's text across several calls; appending joins the pieces.
            if (sbToken != null) {
                sbToken.append(ch, start, length);
            }
        }
    }

    /**
     * This is the ISupportProgress completion callback and reads the fields onMessage filled. ps
     * and completionCode are not checked, so the lookup runs either way. If the folder or the
     * story is not in ItemsDataCache, no notification is shown.
     */
    @Override
    public void onFinishedProgress(MppServerBase ps, int completionCode) {

        BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mAlertFolderId);
        
            if (bItem != null) {
                Story alertItem = bItem.getItem(mItemId);

                if (alertItem != null) {

                    // The extras tell the viewer which folder and story to open, and that it was
                    // opened from a push.
                    Intent nIntent = new Intent(mContext, ItemViewerActivity.class);
                    nIntent.putExtra("BOOKMARKID", mAlertFolderId);
                    nIntent.putExtra("STORY_ID", mItemId);
                    nIntent.putExtra("FROMPUSHMESSAGE", true);

                    CharSequence tickerText = mDescription;
                    CharSequence contentTitle = mTitle; // window title
                    // The ticker shows the pushed description, the title shows the pushed title,
                    // and the body shows the cached story's own title.
                    CharSequence contentText = alertItem.getTitle(); // The
                                                                        // body
                                                                        // text
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Request code 0 with FLAG_UPDATE_CURRENT means an existing pending intent for
                    // this activity gets the newest extras instead of a second one being created.
                    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, nIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification notification = new Notification(
                            R.drawable.launch_icon, tickerText, System.currentTimeMillis());
                    notification.setLatestEventInfo(mContext, contentTitle, contentText,
                            contentIntent);

                    // The fixed id 1 makes each new alert replace the previous notification rather
                    // than stack beside it.
                    notificationManager.notify(1, notification);
                }
            }
    }

    /**
     * The remaining ISupportProgress callbacks need no action in this receiver.
     */
    @Override
    public void onStartProgress(MppServerBase ps) {
    }

    @Override
    public void onCommandCompleted(ISupportSupercall sc) {
    }

    @Override
    public void onCommandError(ISupportSupercall sc) {
    }

    @Override
    public void onAccountError(MppServerBase ps) {

    }

}
