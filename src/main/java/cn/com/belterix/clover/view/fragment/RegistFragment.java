/*
 * Runs a registration form as a chain of AccountResultTask and RegistAccountTask steps, each kept
 * in task so onDestroy can cancel it. initView sets addParent from whether a target was set, and
 * byMobile from that and contactType. These two flags steer every later step: the input rules,
 * whether the code row shows, which captcha is requested, and which submit path runs. submit
 * validates and then calls addParentAccount, verifyCodeAndRegist followed by regist, or regist
 * directly. registeredParent is written inside one task's call and read by later ones, hence
 * volatile.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.task.RegistAccountTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.AutoHideSoft;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.manager.dto.ContactDTO;
import cn.com.belterix.clover.view.AccountResultTask;
import cn.com.belterix.clover.view.CaptchaTimer;
import cn.com.belterix.clover.view.RegistView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.StringUtils;
import com.google.gson.Gson;

/**
 * The form that makes an account: account (mobile, or user name for type 6), password, the
 * password again, and for mobile accounts the code the server sends to that mobile.
 * From RegistView (no target) it registers with RegistAccountTask, which signs the new account
 * in, and goes on to PerfectInfoFragment. With a target (a student's PerfectInfoFragment or
 * ParentListFragment) it makes the student's parent an account by mobile without signing in,
 * binds it to the student with the code, and reports RESULT_OK to the target.
 */
public class RegistFragment extends FoxIocFragment implements View.OnClickListener {
    /**
     * The contactType values; 6 is also the default when the argument is missing.
     */
    private static final int TYPE_TEACHER = 4;
    private static final int TYPE_PARENT = 5;
    static final int TYPE_STUDENT = 6;

    @ViewInject(id = R.id.header_title)
    private TextView title;
    @ViewInject(id = R.id.header_back)
    private View back;
    @ViewInject(id = R.id.accounts_hint)
    private TextView hintText;
    @ViewInject(id = R.id.accounts_account)
    private EditText accountInput;
    @ViewInject(id = R.id.accounts_password)
    private EditText passwordInput;
    @ViewInject(id = R.id.accounts_password_confirm)
    private EditText confirmInput;
    @ViewInject(id = R.id.accounts_code_row)
    private View codeRow;
    @ViewInject(id = R.id.accounts_code)
    private EditText codeInput;
    @ViewInject(id = R.id.accounts_get_code)
    private Button getCodeBtn;
    @ViewInject(id = R.id.accounts_submit)
    private Button submitBtn;

    private View view;
    /**
     * account and password start from the arguments and are overwritten by each submit, so later
     * steps use what was last submitted.
     */
    private String account, password, inviteCode;
    private int contactType;
    /**
     * True when a target was set before the view was first built; it also forces byMobile.
     */
    private boolean addParent;
    private boolean byMobile;
    /** The parent mobile registered by this form already, so a retried bind does not register twice. */
    private volatile String registeredParent;
    /**
     * Stays null in the user-name form, whose code row is hidden.
     */
    private CaptchaTimer timer;
    /**
     * The last task started, of any kind; each new step replaces it, and onDestroy cancels only
     * that one.
     */
    private BaseTask<?, ?> task;

    /**
     * account / password: what RegistView took already (null to ask here); inviteCode: the friend
     * invite code, may be null; contactType: 4 teacher, 5 parent (mobile accounts), 6 student
     * (user name).
     */
    public static RegistFragment newInstance(String account, String password, String inviteCode,
            int contactType) {
        // Values travel as arguments so they are restored if the fragment is recreated.
        RegistFragment fragment = new RegistFragment();
        Bundle data = new Bundle();
        data.putString("account", account);
        data.putString("password", password);
        data.putString("inviteCode", inviteCode);
        data.putInt("contactType", contactType);
        fragment.setArguments(data);
        return fragment;
    }

    /** The fragment told RESULT_OK (request PerfectInfoFragment.REQUEST_ATTACH_PARENT) once the parent is added. */
    public void setTarget(Fragment target) {
        // Must be called before the view is first built, because initView reads getTargetFragment
        // only once.
        setTargetFragment(target, PerfectInfoFragment.REQUEST_ATTACH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            account = data.getString("account");
            password = data.getString("password");
            inviteCode = data.getString("inviteCode");
            // A missing contactType means student, giving the user-name form with no code.
            contactType = data.getInt("contactType", TYPE_STUDENT);
        }
    }

    @Override
    public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and kept, so the input survives a trip through the back stack.
        if (view == null) {
            view = inflater.inflate(R.layout.accounts_regist_fragment, null);
            initView();
        } else if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private void initView() {
        // Read once when the view is built, so a target set later does not change this view's
        // flow.
        addParent = getTargetFragment() != null;
        // A target makes a mobile form even with contactType 6; with no target, 4 or 5 gives
        // mobile and 6 gives user name.
        byMobile = addParent || contactType != TYPE_STUDENT;
        title.setText(addParent ? R.string.accounts_add_parent : R.string.regist);
        back.setOnClickListener(this);
        getCodeBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        if (byMobile) {
            accountInput.setHint(R.string.accounts_mobile_hint);
            accountInput.setInputType(InputType.TYPE_CLASS_PHONE);
            UIhelper.numberAccountFilter(accountInput);
            hintText.setText(addParent ? R.string.accounts_add_parent_hint : R.string.accounts_regist_code_hint);
            timer = new CaptchaTimer(getCodeBtn);
        } else {
            accountInput.setHint(R.string.username_input_hint);
            UIhelper.registAccountFilter(accountInput);
            hintText.setVisibility(View.GONE);
            codeRow.setVisibility(View.GONE);
        }
        if (!StringUtils.isEmpty(account)) {
            // Already checked by RegistView: shown, not changed here.
            accountInput.setText(account);
            accountInput.setEnabled(false);
        }
        // The password is prefilled but stays editable, and confirm is left empty so it must be
        // typed again.
        if (!StringUtils.isEmpty(password)) {
            passwordInput.setText(password);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.header_back:
            // Only going back hides the keyboard here; submit hides it after validation.
            new AutoHideSoft(getActivity()).hideSoftInput();
            getFragmentManager().popBackStack();
            break;
        case R.id.accounts_get_code:
            requestCode();
            break;
        case R.id.accounts_submit:
            submit();
            break;
        default:
            break;
        }
    }

    private String role() {
        // Adding a parent always registers a parent whatever contactType says; otherwise 5 is
        // parent, 4 teacher and anything else student.
        if (addParent || contactType == TYPE_PARENT) {
            return "parent";
        }
        return contactType == TYPE_TEACHER ? "teacher" : "student";
    }

    private void requestCode() {
        // The number is read from the field at tap time.
        String mobile = accountInput.getText().toString().trim();
        if (!StringUtils.isPhone(mobile)) {
            warn(R.string.warn_tel_invalid_input);
            return;
        }
        // The countdown starts before the request, and onFailed resets it so the button can be
        // used again after an error.
        timer.begin();
        AccountResultTask codeTask = new AccountResultTask(getActivity()) {
            @Override
            protected String call(AlbumApiImpl service, String... params) throws Exception {
                // Self-registration asks for the registration captcha; adding a parent asks for
                // the bind captcha for this host.
                if (!addParent) {
                    return service.getRegistCaptcha(mContext, params[0]);
                }
                // The free-mobile check is skipped for the number this form already registered,
                // which a retried bind reuses.
                if (!params[0].equals(registeredParent)) {
                    checkMobileFree(mContext, service, params[0]);
                }
                return service.bindParentSendPhoneCaptcha(hostId(), params[0]);
            }
        };
        codeTask.setFeedListener(new DefaultFeedListener(getCodeBtn));
        codeTask.setTaskListener(new BaseTask.TaskListener<Result>() {
            @Override
            public void onSucess(Result result) {
                FoxToast.showToast(AppContext.getInstance(), R.string.accounts_code_sent, Toast.LENGTH_SHORT);
                codeInput.requestFocus();
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                timer.reset();
                FoxToast.showWarning(AppContext.getInstance(), exception.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task = codeTask;
        codeTask.execute(mobile);
    }

    /** Same order as RegistView, then the second password and the code. */
    private void submit() {
        account = accountInput.getText().toString().trim();
        // The password is not trimmed, so spaces count toward the 6 characters and must match
        // confirm exactly.
        password = passwordInput.getText().toString();
        String confirm = confirmInput.getText().toString();
        String code = codeInput.getText().toString().trim();
        // Checks stop at the first failure, in the order written; a 4-character user name with
        // password "12345" gets the short-password warning, not the account-length one.
        if (StringUtils.isEmpty(account)) {
            warn(R.string.warn_account_empty_input);
        } else if (StringUtils.isEmpty(password)) {
            warn(R.string.warn_password_empty_input);
        } else if (password.length() < 6) {
            warn(R.string.warn_password_invalid_input);
        } else if (account.length() < 5 || account.length() > 40) {
            warn(R.string.warn_invalid_account_input);
        } else if (byMobile && !StringUtils.isPhone(account)) {
            warn(R.string.warn_tel_invalid_input);
        } else if (!password.equals(confirm)) {
            warn(R.string.accounts_confirm_differ);
        } else if (byMobile && StringUtils.isEmpty(code)) {
            warn(R.string.accounts_code_empty);
        } else {
            new AutoHideSoft(getActivity()).hideSoftInput();
            // addParent is tested first because it implies byMobile.
            if (addParent) {
                addParentAccount(code);
            } else if (byMobile) {
                verifyCodeAndRegist(code);
            } else {
                regist();
            }
        }
    }

    private void verifyCodeAndRegist(String code) {
        AccountResultTask verifyTask = new AccountResultTask(getActivity()) {
            @Override
            protected String call(AlbumApiImpl service, String... params) throws Exception {
                // params are the account and the code; regist starts only after this check
                // succeeds.
                return service.verifyRegistCaptcha(mContext, params[0], params[1]);
            }
        };
        verifyTask.setFeedListener(new DefaultFeedListener(submitBtn));
        verifyTask.setTaskListener(new BaseTask.TaskListener<Result>() {
            @Override
            public void onSucess(Result result) {
                regist();
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                FoxToast.showWarning(AppContext.getInstance(), exception.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task = verifyTask;
        verifyTask.execute(account, code);
    }

    /** Registers and signs in (RegistAccountTask), then the new user completes the profile. */
    private void regist() {
        RegistAccountTask registTask = new RegistAccountTask(getActivity());
        registTask.setFeedListener(new DefaultFeedListener(submitBtn));
        registTask.setTaskListener(new BaseTask.TaskListener<ContactDTO>() {
            @Override
            public void onSucess(ContactDTO result) {
                // A reply that arrives with success false is reported here rather than in
                // onFailed.
                if (!result.isSuccess()) {
                    FoxToast.showWarning(AppContext.getInstance(), result.getMessage(), Toast.LENGTH_SHORT);
                    return;
                }
                // Stores a flag keyed by the new user's id plus "_g", for example "123_g" for user
                // 123.
                AppContext.getInstance().getSettingManager().putConfig(result.getUserId() + "_g", true);
                FoxToast.showToast(AppContext.getInstance(), R.string.account_regist_success, Toast.LENGTH_SHORT);
                FragmentActivity activity = getActivity();
                // The flag and toast are applied even when the activity is gone; only the
                // navigation needs it.
                if (activity == null) {
                    return;
                }
                // A mobile account goes to PerfectInfoFragment as the first argument, a user name
                // as the second.
                PerfectInfoFragment next = byMobile ? PerfectInfoFragment.newInstance(account, null)
                        : PerfectInfoFragment.newInstance(null, account);
                // Inside RegistView the activity adds the fragment itself; elsewhere UIhelper puts
                // it on the back stack.
                if (activity instanceof RegistView) {
                    ((RegistView) activity).addFragment(next);
                } else {
                    UIhelper.addFragmentToStack(activity, next);
                }
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                FoxToast.showWarning(AppContext.getInstance(), exception.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task = registTask;
        // The values are passed in the order role, account, password, inviteCode, and inviteCode
        // may be null.
        registTask.execute(role(), account, password, inviteCode);
    }

    /**
     * A student adds a parent: registers the parent's mobile account (without signing in, the
     * student stays the user) and binds it to the student with the code sent to that mobile.
     */
    private void addParentAccount(String code) {
        AccountResultTask addTask = new AccountResultTask(getActivity()) {
            @Override
            protected String call(AlbumApiImpl service, String... params) throws Exception {
                String mobile = params[0];
                // Registration runs only for a mobile this form has not registered yet, so a retry
                // after a failed bind goes straight to childBindParent.
                if (!mobile.equals(registeredParent)) {
                    String json = service.registerAccout(mContext, true, mobile, params[1]);
                    // The registration reply is parsed here so a failed registration stops before
                    // the bind.
                    ContactDTO dto = new Gson().fromJson(json, ContactDTO.class);
                    if (dto == null || !dto.isSuccess()) {
                        // The server's message is used when present, else the generic failure
                        // text; throwing ends call and skips the bind.
                        throw new AlbumConnectException(dto != null && dto.getMessage() != null
                                ? dto.getMessage() : mContext.getString(R.string.accounts_failed));
                    }
                    // Set only after a successful registration.
                    registeredParent = mobile;
                }
                // params[2] is the code, and the parent is bound to the current host, the student.
                return service.childBindParent(hostId(), mobile, params[2]);
            }
        };
        addTask.setFeedListener(new DefaultFeedListener(submitBtn));
        addTask.setTaskListener(new BaseTask.TaskListener<Result>() {
            @Override
            public void onSucess(Result result) {
                FoxToast.showToast(AppContext.getInstance(), R.string.accounts_add_parent_success, Toast.LENGTH_SHORT);
                Intent data = new Intent();
                // The target receives the parent's mobile in the "account" extra.
                data.putExtra("account", account);
                deliverResult(data);
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                FoxToast.showWarning(AppContext.getInstance(), exception.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task = addTask;
        addTask.execute(account, password, code);
    }

    /**
     * Tells the target RESULT_OK. A target that closes this form itself (ParentListFragment pops
     * the back stack) is left to do so; otherwise the form closes here.
     */
    private void deliverResult(Intent data) {
        FragmentManager fm = getFragmentManager();
        Fragment target = getTargetFragment();
        // With no fragment manager or no target nothing is reported and the form stays open.
        if (fm == null || target == null) {
            return;
        }
        // The back-stack size before notifying shows whether the target popped this form itself.
        int before = fm.getBackStackEntryCount();
        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        // Runs any pop the target queued, so the count below reflects it.
        fm.executePendingTransactions();
        // With 3 entries before, a target that pops leaves 2 and nothing more is popped; with 3
        // still there, this form pops itself. isAdded skips the pop once the fragment has left.
        if (isAdded() && fm.getBackStackEntryCount() == before) {
            fm.popBackStack();
        }
    }

    private static int hostId() {
        // The host id is held as a String and parsed for the bind calls' int parameter.
        return Integer.parseInt(AppContext.getInstance().getHost().getId());
    }

    private void warn(int resId) {
        // The application context lets the warning show whether or not the fragment is attached.
        FoxToast.showWarning(AppContext.getInstance(), resId, Toast.LENGTH_SHORT);
    }

    @Override
    public void onDestroy() {
        // timer is null in the user-name form.
        if (timer != null) {
            timer.cancel();
        }
        if (task != null) {
            task.cancelTask();
        }
        super.onDestroy();
    }
}
