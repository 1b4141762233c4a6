// Stand-in for the app's xUtils DbManager (outside code, not served): the two DbUtils databases.
package com.lidroid.xutils.db;

import android.content.Context;

public class DbManager {

    public static final String CLOVER_DB_NAME = "clover.db";
    public static final String CHAT_DB_NAME = "chat.db";

    /** Accounts, contacts and other app data. */
    public static DbUtils getCloverDbUtils(Context context) {
        return DbUtils.create(context, CLOVER_DB_NAME);
    }

    /** Chat messages and groups. */
    public static DbUtils getChatDbUtils(Context context) {
        return DbUtils.create(context, CHAT_DB_NAME);
    }
}
