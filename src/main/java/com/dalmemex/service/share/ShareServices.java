/*
 * Turns a list of shared image paths and a JSON list of recipients into outgoing image messages,
 * uploads the files in one batch, then hands the messages on for delivery. onHandleIntent first
 * calls createMediaMessages, which stores a thumbnail and a message for each path and recipient,
 * all marked ready to upload. It then builds one POST request per readable file, plus a map from
 * request index to that file's messages, and gives the map to a BatchReceiver. When the batch
 * answers, the receiver walks the responses in order, storing each returned URL and marking the
 * messages pending or upload-failed.
 */
package com.dalmemex.service.share;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.wink.ComicAvatarList;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.model.chat.share.Recipient;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.edge.postdata.batch.BatchRequestData;
import com.dalmemex.edge.request.BatchRequest;
import com.dalmemex.edge.request.EdgeRequest;
import com.dalmemex.edge.request.batch.BatchResponse;
import com.dalmemex.edge.response.MediasResponse;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.DictionaryUtils;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ShareServices extends IntentService {

    /**
     * Also passed to IntentService as the name of its worker thread.
     */
    private final static String LOG_TAG = ShareServices.class.getSimpleName();

    /**
     * Intent extra key; its value is a JSON array that is parsed into a List of Recipient.
     */
    public static final String RECIPIENT = "recipient";

    public ShareServices() {
        super(LOG_TAG);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Does nothing unless
     * EXTRA_STREAM holds a path list and the recipient extra is non-empty.
     */
    @Override
    protected void onHandleIntent(Intent paramIntent) {
        // Numbers the multipart keys from 1, so the first readable file is sent as file1.
        int intCounter = 1;

        // Only logged.
        String callerPackage = paramIntent.getDataString();
        String action = paramIntent.getAction();
        Log.v(LOG_TAG, "onStartCommand: ", action, " by ", callerPackage);

        String recipientStr = paramIntent.getStringExtra(RECIPIENT);

        ArrayList<String> paths = paramIntent.getStringArrayListExtra(Intent.EXTRA_STREAM);
        if (paths != null && !TextUtils.isEmpty(recipientStr)) {
            Log.d(LOG_TAG, " recipientStr => ", recipientStr);
            List<Recipient> recipients = (List<Recipient>) GsonHelper.fromJson(recipientStr, new TypeToken<List<Recipient>>() {}.getType());

            // The keys of this multimap are indices into paths, not into the request list built
            // below.
            Multimap<Integer, SentMedia> mediaIds = createMediaMessages(paths, recipients);

            List<BatchRequestData> reqDatas = new ArrayList<BatchRequestData>(paths.size());
            HashMap<String, File> attachments = new HashMap<String, File>(paths.size());
            Multimap<Integer, SentMedia> batchMedia = ArrayListMultimap.create();
            for (int p = 0; p < paths.size(); p++) {
                String s = paths.get(p);
                File file = new File(s);
                // Unreadable files get no request, so request indices close up. With paths a, b
                // and c where b is unreadable, a becomes request 0 under key file1 and c becomes
                // request 1 under file2; batchMedia then maps 0 to a's messages and 1 to c's.
                if (file.canRead()) {
                    String key = "file" + intCounter++;
                    BatchRequestData req = new BatchRequestData.Builder()
                            .setMethod(BatchRequestData.Method.POST)
                            .setRelativeUrl("/v1/medias")
                            .addFromData("file", key).build();
                    attachments.put(key, file);
                    // Must run before reqDatas.add, so that reqDatas.size() is the index this
                    // request is about to take.
                    batchMedia.putAll(reqDatas.size(), mediaIds.get(p));
                    reqDatas.add(req);
                }
            }

            // One batch carries every upload. The receiver matches response i to key i of
            // batchMedia, which holds the messages of request i.
            new BatchRequest(new BatchReceiver(batchMedia), reqDatas, attachments).sendRequest();
        }
    }

    /**
     * Returns, for each path index, one SentMedia per recipient. With two recipients and three
     * paths, keys 0 to 2 each hold two entries, in recipient order.
     */
    private Multimap<Integer, SentMedia> createMediaMessages(List<String> paths, List<Recipient> recipients) {
        Multimap<Integer, SentMedia> mediaIds = ArrayListMultimap.create();

        final ComicAvatarList instance = ComicAvatarList.getInstance();
        final int position = instance.loadSelectedPosition();
        // Falls back to null when the saved position is past the end of the list, for example
        // position 3 in a list of size 3.
        final String comicAvatarUrl = position < instance.size() ? instance.get(position).getUrl() : null;

        for (Recipient recipient : recipients) {
            // Resolved once per recipient, creating the chat if it does not exist yet.
            long chatRoomID = ChatsUtils.getIdOrCreate(getApplicationContext(), recipient.getJid(), recipient.getChatType());
            long jidID = DictionaryUtils.getId(getApplicationContext(), recipient.getJid());
            long domainID = DictionaryUtils.getId(getApplicationContext(), recipient.getDomain());
            int chatType = recipient.getChatType();

            Log.d(LOG_TAG, " chatRoomID => ", chatRoomID);
            Log.d(LOG_TAG, " jidID => ", jidID);
            Log.d(LOG_TAG, " domainID => ", domainID);

            // Reset for each recipient so that a given path always lands under the same key.
            int i = 0;
            for (String path : paths) {
                final Bitmap thumbnail = ImageUtil.createThumbnail(getApplicationContext(), path);
                final ByteArrayOutputStream target = ImageUtil.encodeToJpegBytes(thumbnail, 40);
                // The bitmap is recycled right after encoding; only the JPEG bytes are kept.
                thumbnail.recycle();
                byte[] bytes = target.toByteArray();

                File file = new File(path);
                // Stores the thumbnail bytes together with the file's directory and name.
                long mediaRowId = MessageMediaUtils.addLocalFile(getApplicationContext(), chatRoomID, file.getParent(), file.getName(), bytes, 0);
                long messageId = MessagesUtils.saveOutgoingMessage(getApplicationContext(), chatRoomID, jidID, domainID, chatType, Messages.TYPE_IMAGE, null, mediaRowId, -1, Messages.STATUS_READY_TO_UPLOAD, null, -1, comicAvatarUrl);
                // Links the media row back to its message, whose id only exists once
                // saveOutgoingMessage has returned.
                MessageMediaUtils.setOwner(getApplicationContext(), mediaRowId, chatRoomID, messageId);
                mediaIds.put(i, new SentMedia(mediaRowId, messageId));

                i++;
            }
        }

        return mediaIds;
    }

    /**
     * Index i alone picks the messages for response i, so responses must come back in request
     * order.
     */
    class BatchReceiver implements EdgeRequest.Receiver {

        private Multimap<Integer, SentMedia> mediaByIndex;

        private BatchReceiver(Multimap<Integer, SentMedia> mediaByIndex) {
            this.mediaByIndex = mediaByIndex;
        }

        @Override
        public void onReceiveResult(Bundle resultData) {
            // When the flag is false or the body is empty, no status changes and the messages stay
            // ready to upload.
            boolean isSuccess = resultData.getBoolean("is_scs");
            if (isSuccess) {
                String body = resultData.getString("body");
                if (!TextUtils.isEmpty(body)) {
                    List batchResponses = ResponseParser.parseBatchResponse(body);
                    final ServiceManager manager = MainApplication.getInstance().getServiceManager();
                    // Reconnects an unauthenticated adapter before any sendChatMessage call below.
                    if (manager != null && manager.mAdapter != null && !manager.mAdapter.isServiceAuthenticated())
                        manager.mAdapter.connect();

                    int size = batchResponses.size();
                    for (int i = 0; i < size; i++) {
                        MediasResponse mediasResponse = GsonHelper.fromJson(((BatchResponse) batchResponses.get(i)).getBody(), MediasResponse.class);
                        // A response with no URL, or whose body does not parse, counts as a failed
                        // upload for every recipient of that file.
                        if (mediasResponse != null && !TextUtils.isEmpty(mediasResponse.url)) {
                            String url = mediasResponse.url;
                            Collection<SentMedia> medias = mediaByIndex.get(i);

                            for (SentMedia sentMedia : medias) {
                                MessageMediaUtils.setRemoteUrl(getApplicationContext(), sentMedia.mediaId, url);
                                MessagesUtils.setStatus(getApplicationContext(), sentMedia.messageId, Messages.STATUS_PENDING);

                                // The status is already pending; without an adapter the message is
                                // not sent from here.
                                if (manager != null && manager.mAdapter != null)
                                    manager.mAdapter.sendChatMessage(sentMedia.messageId);
                            }
                        }
                        else {
                            Collection<SentMedia> medias = mediaByIndex.get(i);

                            for (SentMedia sentMedia : medias) {
                                MessagesUtils.setStatus(getApplicationContext(), sentMedia.messageId, Messages.STATUS_UPLOAD_FAILED);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs a media row id with the id of the message that owns it, so one upload result can
     * update both.
     */
    class SentMedia {

        private long mediaId;
        private long messageId;

        private SentMedia(long mediaId, long messageId) {
            this.mediaId = mediaId;
            this.messageId = messageId;
        }
    }
}
