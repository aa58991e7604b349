package com.zalsatix.utils.vimeo;

/**
 * Upload ticket given by the server's vimeo/android/create call: the link the video file is PUT
 * to, and the payload that completeVimeoUpload sends back when the upload is done.
 */
public class UploadTicket {
    /**
     * No setter exists; the fields come only from the reply, named after its keys.
     */
    private String upload_link;
    private String complete_payload;

    public String getUploadLink() {
        return upload_link;
    }

    public String getCompletePayload() {
        return complete_payload;
    }
}
