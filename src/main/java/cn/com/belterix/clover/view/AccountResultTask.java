package cn.com.belterix.clover.view;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.ResultBuilder;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover_mmjy.R;

/**
 * One account call ({"success", "msg"} answer) of the register and reset screens. Only a
 * successful answer reaches onSucess; an unsuccessful one is reported to onFailed with the
 * server's "msg".
 */
public abstract class AccountResultTask extends BaseTask<String, Result> {

    public AccountResultTask(Context context) {
        super(context);
    }

    /** Makes the call in the background and returns the server's answer. */
    protected abstract String call(AlbumApiImpl service, String... params) throws Exception;

    @Override
    protected Result doInBackground(String... params) {
        try {
            Result result = new ResultBuilder().build(call(new AlbumApiImpl(), params));
            if (result != null && !result.isSuccess()) {
                String msg = result.getMsg();
                publishProgress(new AlbumConnectException(msg != null && msg.length() > 0
                        ? msg : mContext.getString(R.string.accounts_failed)));
                return null;
            }
            return result;
        } catch (AlbumConnectException e) {
            publishProgress(e);
        } catch (Exception e) {
            publishProgress(new AlbumConnectException(e.getMessage(), e));
        }
        return null;
    }
}
