/*
 * Base for account tasks that parse a Result, plus a check that a mobile number is not yet taken.
 */
package cn.com.belterix.clover.view;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.ResultBuilder;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover_mmjy.R;

/** One account call ({"success", "msg"} answer) of the register and reset screens. */
public abstract class AccountResultTask extends MsgResultTask<Result> {

    public AccountResultTask(Context context) {
        super(context, Result.class);
    }

    /** Throws when the mobile belongs to another account already. */
    public static void checkMobileFree(Context context, AlbumApiImpl service, String mobile)
            throws AlbumConnectException {
        Result free = new ResultBuilder().build(service.validateMobile(context, mobile));
        // The validateMobile answer is parsed into a Result. A missing answer (null) counts as
        // occupied, just like success false, so registration stops in both cases.
        if (free == null || !free.isSuccess()) {
            throw new AlbumConnectException(context.getString(R.string.accounts_mobile_occupied));
        }
    }
}
