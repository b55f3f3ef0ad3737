package com.sonyericsson.album.video.player;

/**
 * Data object containing information of specific metadata field of a piece of video media.
 */
class PlayerDetailsItem {

    private final String mTitle;
    private final String mMessage;
    private final String mTitleDescription;
    private final String mMessageDescription;

    /**
     * Creates a new PlayerDetailsItem.
     *
     * @param title Title of the metadata field.
     * @param message Content of the metadata field.
     */
    PlayerDetailsItem(String title, String message) {
        // Without separate descriptions, talkback reads the same title and message that are shown.
        mTitle = title;
        mMessage = message;
        mTitleDescription = title;
        mMessageDescription = message;
    }

    /**
     * Creates a new PlayerDetailsItem.
     *
     * @param title Title of the metadata field.
     * @param message Content of the metadata field.
     * @param titleDescription Content description of the title used by talkback.
     * @param messageDescription Content description of message used by talkback.
     */
    PlayerDetailsItem(String title, String message,
            String titleDescription, String messageDescription) {
        mTitle = title;
        mMessage = message;
        mTitleDescription = titleDescription;
        mMessageDescription = messageDescription;
    }

    /**
     * Returns formatted version of title and message in the form of "[title]: [message]".
     *
     * @return Formatted message.
     */
    String getMessage() {
        // Gives, for example, "Size: 2.5 MB". A null part is concatenated as the text "null".
        return mTitle + ": " + mMessage;
    }

    /**
     * Returns formatted version of content description of title and message in the form of
     * "[titleDescription]: [messageDescription]".
     *
     * @return Formatted content description.
     */
    String getMessageDescription() {
        // Same format as getMessage, but built from the talkback descriptions.
        return mTitleDescription + ": " + mMessageDescription;
    }
}
