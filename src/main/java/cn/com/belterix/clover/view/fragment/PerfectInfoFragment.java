/*
 * Lets the signed-in user fill in or edit their profile, on either the first-time completion
 * screen or the account screen inside Main. onCreateView builds the layout once, picking a parent,
 * student or teacher variant from the host's role and prefilling it from SettingManager. onResume
 * then fetches the server profile into PersonalInfo and overwrites the fields, while the header OK
 * button sends name and code back through execGet. Avatar changes go from a pick or camera request
 * to a crop request and then an upload, all sharing one photoName path and the origUri field.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.AppStart;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.AutoHideSoft;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.enums.CustomVersion;
import cn.com.belterix.clover.manager.tweet.SettingService;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.view.ClassesCodeActivity;
import cn.com.belterix.clover.view.JoinSchoolView;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.ModifyMail;
import cn.com.belterix.clover.view.SettingPasscodeActivity;
import cn.com.belterix.clover.view.SmsPatternActivity;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.entity.Contact;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Profile fragment that also handles its own back navigation and image-pick results. The cached
 * root view, host and originPic live as long as the fragment does.
 */
@SuppressWarnings("deprecation")
public class PerfectInfoFragment extends FoxIocFragment implements View.OnClickListener{
	
	TextView title;
	private SettingManager setting;
	private TextView schoolNameTv;
	private TextView classNameTv;
	private TextView childNameTv;
	private TextView parentNameTv;
	private TextView roleTv;
	private Uri origUri;
	private String userName;
	
	private View parentView;
	private View schoolView;
	private View roleView;
	private View classView;
	private View childView;
	private View view;
	@ViewInject(id=R.id.name)
	private EditText nameEdit;
	@ViewInject(id=R.id.code)
	private EditText codeEdit;
	@ViewInject(id=R.id.user_name_view)
	private View uNameView;
	@ViewInject(id=R.id.code_layout)
	private View codeView;
	@ViewInject(id=R.id.userName)
	private TextView accountText;
	@ViewInject(id=R.id.email_ll)
	private View emailView;
	@ViewInject(id=R.id.email)
	private TextView emailText;
	@ViewInject(id=R.id.tel_ll)
	private View telView;
	@ViewInject(id=R.id.tel)
	private TextView telText;
	@ViewInject(id=R.id.line2)
	private View line2;
	@ViewInject(id=R.id.line3)
	private View line3;
	@ViewInject(id=R.id.nameView)
	private View nameView;
	@ViewInject(id=R.id.paStup)
	private ViewStub paStup;
	@ViewInject(id=R.id.stdStup)
	private ViewStub stdStup;
	@ViewInject(id=R.id.taStup)
	private ViewStub taStup;
	@ViewInject(id=R.id.avatar_image)
	private ImageView avatarImage;
	private AppContext appContext;
	private ContactItem host;
	/**
	 * Only the newest profile fetch is kept here, so loadPersonalInfo can cancel one that is still
	 * running.
	 */
	BaseTask<Void, PersonalInfo> loadMsgTask;
	private BitmapManager bmManager;
	/**
	 * Runs the short delayed crop start after a camera result on the main thread.
	 */
	private Handler mHandler = new Handler();
	private FoxListViewDialog dialogOperater;
	/**
	 * Avatar URL whose cached bitmap onCreate evicts; it only has effect when set before onCreate
	 * runs.
	 */
	private String url;
	/**
	 * Built once per fragment instance from a fresh UUID. It is the camera output target, the crop
	 * output path and the file updateHeadToServer decodes, so all three steps must keep pointing
	 * at the same name.
	 */
	private String photoName = Constants.buildOriginPictureName(StringUtils.getUUID()+".png");
	/**
	 * Decoded and rotated avatar after a crop; it is shown by setHeadPicture and recycled in
	 * onDestroy.
	 */
	private Bitmap originPic;
	static final int REQUEST_SELECT_SCHOOL = 2;
	static final int REQUEST_ATTACH_PARENT = 3;
	static final int REQUEST_ASSOCIA_PARENT = 4;
	static final int REQUEST_ALTER_TEL = 5;
	static final int REQUEST_ALTER_EMAIL = 7;
	static final int REQUEST_BOUND_RELATION = 8;
	/**
	 * Stays true until the first unsuccessful profile response, so a parent is not warned about
	 * that first one.
	 */
	private boolean firstFlag = true;
	/**
	 * Set when the server returns a student number; after that perferInfo refuses to submit an
	 * emptied code field.
	 */
	private boolean hasSetCode;
	/**
	 * Phone number passed in through the arguments; initMobileInfo falls back to the stored mobile
	 * when it is null.
	 */
	private String tel;

	
	/**
	 * Must be called before onCreate for the cache eviction there to happen.
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Null values are left out of the bundle, so onCreate reads null back for them and the stored
	 * settings take over.
	 */
	public static PerfectInfoFragment newInstance(String tel,String userName){
		PerfectInfoFragment pf = new PerfectInfoFragment();
		Bundle data = new Bundle();
		if(tel!=null)
			data.putString("tel", tel);
		if(userName!=null)
			data.putString("userName", userName);
		pf.setArguments(data);
		return pf;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = AppContext.getInstance();
		bmManager = appContext.getBitmapManager();
		// Drops any cached bitmap for this URL so the avatar is reloaded instead of shown stale.
		if(url!=null)
			bmManager.clearAvatarCache(url);
		setting = AppContext.getInstance().getSettingManager();
		Bundle data=getArguments();
		if(data!=null)
		{
			tel = data.getString("tel");
			userName=data.getString("userName");
		}
	}
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated once and reused. This matters because each ViewStub can be
		// inflated only once and the role-specific init methods inflate one.
		if(view==null){
			view = inflater.inflate(R.layout.perfect_information, null);
			initHeader(view);
			host = appContext.getHost();
			// The role picks which ViewStub is inflated, and so which of the row fields below end
			// up assigned.
			if(host.isParent()){
				initParentView(view);
			}else if(host.isStudent()){
				initStudentView(view);
			}else{
				initTeacherView(view);
			}
			telView.setOnClickListener(this);
			emailView.setOnClickListener(this);
			avatarImage.setOnClickListener(this);
			if(host.getPhoto()!=null){
					// Loads the remote avatar, with the bundled default bitmap shown until it
					// arrives or if it fails.
					bmManager.loadAvatarBmp(host.getPhoto().getUrl(), avatarImage, BitmapFactory.decodeResource(appContext.getResources(), R.drawable.default_avatar));
			}
			initEmailInfo();
			initMobileInfo();
			initNameInfo();
			// The password row only exists in the account screen inside Main, and stays hidden for
			// the DAXING school type.
			if(isAccountInfoPage()){
				View myPw = view.findViewById(R.id.my_pw);
				if(Constants.SCHOOL_TYPE!=CustomVersion.DAXING)
					myPw.setVisibility(View.VISIBLE);
				myPw.setOnClickListener(this);
			}
		}else{
			// A reused view may still be attached to its old container. Clearing that container's
			// children detaches it so it can be returned again.
			if(view.getParent() instanceof ViewGroup){
				((ViewGroup)view.getParent()).removeAllViews();
			}
		}
		return view;
	}

	/**
	 * For non-parents a valid stored name is shown and, for students or the DaXing version,
	 * locked; otherwise the field is capped at 8 characters. Parents don't edit a name here: the
	 * row is hidden on the completion screen and read-only in Main.
	 */
	private void initNameInfo() {
		if(!host.isParent()){
			if(setting.isValidName()){
				nameEdit.setText(host.getName());
				if(host.isStudent()||setting.isDaXingVersion()){
					nameEdit.setEnabled(false);
				}else{
					InputFilter[] filters = { new InputFilter.LengthFilter(8) }; 
					nameEdit.setFilters(filters);
				}
			}
			else{
				InputFilter[] filters = { new InputFilter.LengthFilter(8) }; 
				nameEdit.setFilters(filters);
			}
		}else{
			if(!isAccountInfoPage()){
				nameView.setVisibility(View.GONE);
			}else
				nameEdit.setEnabled(false);
		}
	}

	/**
	 * The phone number given as an argument wins; otherwise the stored key_mobile is used, and if
	 * that is empty the not-set text is shown.
	 */
	private void initMobileInfo() {
		if(tel==null){
			tel = setting.getString("key_mobile");
			if(!TextUtils.isEmpty(tel))
				telText.setText(tel);
			else
				telText.setText(R.string.passcode_no_setting);
		}else{
			telText.setText(tel);
		}
		
	}

	/**
	 * A confirmed email is shown as is. Failing that, an address still awaiting confirmation is
	 * shown through format_confim_email, and with neither the not-set text appears.
	 */
	private void initEmailInfo() {
		String email = setting.getString("key_email");
		if(!StringUtils.isEmpty(email))
			emailText.setText(email);
		else {
			email = setting.getString("confirmEmail");
			if(!StringUtils.isEmpty(email))
				emailText.setText(getString(R.string.format_confim_email, email));
			else
				emailText.setText(R.string.passcode_no_setting);
		}
	}
	
	/**
	 * The profile is refetched on every resume, so values changed in activities started from here
	 * show up again on return.
	 */
	public void onResume() {
		super.onResume();
		
		loadPersonalInfo();
		
	}
	
	private void loadPersonalInfo(){

		// Cancels a fetch that is still running so that an older, slower response can't overwrite
		// a newer one.
		if(loadMsgTask!=null&&loadMsgTask.getStatus()==AsyncTask.Status.RUNNING){
			loadMsgTask.cancel(true);
		}
		loadMsgTask = new BaseTask<Void, PersonalInfo>(getActivity()){

			@Override
			protected PersonalInfo doInBackground(Void... params) {
				AlbumApiImpl service = new AlbumApiImpl();
				PersonalInfo personal=null;
				try {
					// The raw JSON is mapped onto PersonalInfo by field name. Any exception is
					// reported as an AlbumConnectException through publishProgress, and null is
					// returned.
					String json = service.loadPersonalInfo(mContext);
					if(json!=null){
						Gson gson = new Gson();
						personal = gson.fromJson(json, PersonalInfo.class);
					}
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				
				return personal;
			}};
		loadMsgTask.setTaskListener(new BaseTask.TaskListener<PersonalInfo>() {

					@Override
					public void onSucess(PersonalInfo result) {
						// A successful reply fills the views. A failed one warns only a parent,
						// and only from the second failure on, because firstFlag is cleared after
						// the first.
						if (result.isSuccess()) {
							initInfo(result);
						} else {
							if(host.isParent()&&!firstFlag)
								FoxToast.showWarning(appContext,
										result.getMsg(), Toast.LENGTH_SHORT);
							firstFlag = false;
						}
					}

					@Override
					public void onFailed(AlbumConnectException exception) {
						FoxToast.showWarning(appContext,
								exception.getMessage(), Toast.LENGTH_SHORT);
					}
				});
		// Progress feedback is attached to the activity's decor view.
		loadMsgTask.setFeedListener(new DefaultFeedListener(getActivity().getWindow().getDecorView()));
		loadMsgTask.execute();
		
	}

	/**
	 * Copies server values into settings and views, skipping any value that is null. A schoolId of
	 * "-1" is not stored. The name is written to the host, the key_name setting and the edit field
	 * only when it differs from the host's current name.
	 */
	private void initInfo(PersonalInfo info) {
		if(info.schoolId!=null&&!"-1".equals(info.schoolId))
			setting.putConfig("key_user_school_id",info.schoolId);
		if(info.mobile!=null){
			telText.setText(info.mobile);
		}
		if(info.email!=null){
			setting.putConfig("key_email", info.email);
			emailText.setText(info.email);
		}
		if(info.needConfirmEmail!=null){
			setting.putConfig("confirmEmail", info.needConfirmEmail);
		}
		if(info.name!=null){
			if(!info.name.equals(appContext.getHost().getName())){
				appContext.getHost().setName(info.name);
				setting.putConfig("key_name", info.name);
				nameEdit.setText(info.name);
			}
		}
		// Case 5 writes childNameTv, which only initParentView assigns, and case 6 writes
		// parentNameTv, which only initStudentView assigns. Each branch therefore relies on the
		// view set up for that role in onCreateView.
		switch (host.getType()) {
			case 5:
				if(info.childName!=null){
					childNameTv.setText(info.childName);
					schoolView.setVisibility(View.VISIBLE);
					classView.setVisibility(View.VISIBLE);
					classNameTv.setText(info.className);
					// In Main a parent's name field shows the child name and the stored relation
					// joined through the rebound_relation format.
					if(isAccountInfoPage()){
						String name = appContext.getString(R.string.rebound_relation, info.childName,setting.getString("key_relation"));
						nameEdit.setText(name);
					}
				}else{
					childNameTv.setText(R.string.no_code);
				}
				if(info.schoolName!=null){
					// When verify is true, the school and class names are shown through the
					// to_examine HTML format rather than as plain text.
					if(info.verify){
						schoolNameTv.setText(Html.fromHtml(appContext.getString(R.string.to_examine, info.schoolName)));
					}else{
						schoolNameTv.setText(info.schoolName);
					}
				}
				break;
			case 6:
				if(info.stdno!=null){
					codeEdit.setText(info.stdno);
					hasSetCode = true;
				}
				parentNameTv.setText(info.parentName);
				if(info.schoolName!=null){
					schoolView.setVisibility(View.VISIBLE);
					if(info.verify){
						schoolNameTv.setText(Html.fromHtml(appContext.getString(R.string.to_examine, info.schoolName)));
					}else
						schoolNameTv.setText(info.schoolName);
				}
				if(info.className!=null){
					if(info.verify)
						classNameTv.setText(Html.fromHtml(appContext.getString(R.string.to_examine, info.className)));
					else
						classNameTv.setText(info.className);
				}
				break;
			case 4:
				if(info.schoolName!=null){
					if(info.verify)
						schoolNameTv.setText(Html.fromHtml(appContext.getString(R.string.to_examine, info.schoolName)));
					else
						schoolNameTv.setText(info.schoolName);
					// Once a school is known in case 4, the school row is greyed out and its click
					// listener removed, so it can't be changed from here.
					setClickDisable(schoolNameTv, schoolView);
					schoolView.setOnClickListener(null);
				}
				if(info.className!=null){
					if(info.verify)
						classNameTv.setText(Html.fromHtml(appContext.getString(R.string.to_examine, info.className)));
					else
						classNameTv.setText(info.className);
				}
				break;
			default:
				break;
		}
		
	}

	/**
	 * Gson target for the profile reply. Its fields are matched to JSON keys by name, so renaming
	 * one would silently leave it null.
	 */
	class PersonalInfo extends MsgResult {
		boolean verify;
		String stdno;
		String name;
		String email;
		String mobile;
		String childName;
		String childUid;
		String className;
		String parentName;
		String schoolName;
		String schoolId;
		String needConfirmEmail;
	}

	/**
	 * Makes a row look and act static: a white background, disabled, no compound drawables, and a
	 * right margin taken from a dimension. The cast requires the text view to sit inside a
	 * LinearLayout.
	 */
	private void setClickDisable(TextView v,View parent) {
		parent.setBackgroundColor(Color.WHITE);
		parent.setEnabled(false);
		v.setCompoundDrawables(null, null, null, null);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
		params.setMargins(0, 0, appContext.getResources().getDimensionPixelSize(R.dimen.perfect_info_text_margin_right), 0);
		v.setLayoutParams(params);
	}
	
	/**
	 * The code, account-name and divider rows are hidden for this role. The role row is clickable
	 * only in Main outside the DaXing version, greyed out in the DaXing version and hidden
	 * otherwise.
	 */
	private void initTeacherView(View v){
		telText.setText(tel);
		codeView.setVisibility(View.GONE);
		uNameView.setVisibility(View.GONE);
		line2.setVisibility(View.GONE);
		line3.setVisibility(View.GONE);
		taStup.inflate();
		roleView = v.findViewById(R.id.rolelinear);
		roleTv = (TextView) v.findViewById(R.id.roleTv);
		if(isAccountInfoPage()&&!setting.isDaXingVersion())
			roleView.setOnClickListener(this);
		else if(setting.isDaXingVersion())
			setClickDisable(roleTv, roleView);
		else
			roleView.setVisibility(View.GONE);
		schoolView = v.findViewById(R.id.schoollinear);
		classView = v.findViewById(R.id.classlinear);
		classView.setOnClickListener(this);
		schoolNameTv = (TextView) v.findViewById(R.id.schoolTv);
		// A stored approved school is shown through the to_examine format and locked. With none
		// stored, the row opens the school picker.
		String school = setting.getApprovedSchool();
		if(!TextUtils.isEmpty(school)){
			schoolNameTv.setText(Html.fromHtml(appContext.getString(R.string.to_examine, school)));
			setClickDisable(schoolNameTv, schoolView);
		}
		else{
			schoolView.setOnClickListener(this);
		}
		classNameTv = (TextView) v.findViewById(R.id.classTv);
	}


	/**
	 * Students keep the code row. It gets an input filter that warns on invalid characters, or is
	 * locked in the DaXing version. The account name comes from the argument or else from
	 * key_account_name.
	 */
	private void initStudentView(View v) {
		if(userName==null)
			userName=setting.getString("key_account_name");
		if(!setting.isDaXingVersion())
			UIhelper.registAccountFilter(codeEdit, R.string.warn_invalid_code_input);
		else
			codeEdit.setEnabled(false);
		accountText.setText(userName);
		stdStup.inflate();
		parentView = v.findViewById(R.id.parentlinear);
		parentNameTv = (TextView) v.findViewById(R.id.parentTv);
		if(setting.isDaXingVersion())
			setClickDisable(parentNameTv, parentView);
		else
			parentView.setOnClickListener(this);
		classView = v.findViewById(R.id.classlinear);
		classView.setOnClickListener(this);
		classNameTv = (TextView) v.findViewById(R.id.classTv);
		schoolView = v.findViewById(R.id.schoollinear);
		schoolNameTv = (TextView) v.findViewById(R.id.schoolTv);
	}
	
	
	
	private boolean isAccountInfoPage() {
		return getActivity() instanceof Main ;
	}


	/**
	 * Parents see role, school, class and child rows. On the completion screen outside the DaXing
	 * version the role, school and class rows are hidden, leaving the child row to start
	 * association.
	 */
	private void initParentView(View v) {
		telText.setText(tel);
		codeView.setVisibility(View.GONE);
		uNameView.setVisibility(View.GONE);
		line2.setVisibility(View.GONE);
		line3.setVisibility(View.GONE);
		paStup.inflate();
		roleView = v.findViewById(R.id.rolelinear);
		roleTv = (TextView) v.findViewById(R.id.roleTv);
		schoolView = v.findViewById(R.id.schoollinear);
		classView = v.findViewById(R.id.classlinear);
		childView = v.findViewById(R.id.childLinear);
		schoolNameTv = (TextView) v.findViewById(R.id.schoolTv);
		classNameTv =  (TextView) v.findViewById(R.id.classTv);
		childNameTv = (TextView) v.findViewById(R.id.childTv);
		if(isAccountInfoPage()&&!setting.isDaXingVersion())
			roleView.setOnClickListener(this);
		else if(setting.isDaXingVersion())
			setClickDisable(roleTv, roleView);
		else{
			roleView.setVisibility(View.GONE);
			schoolView.setVisibility(View.GONE);
			classView.setVisibility(View.GONE);
		}
		classView.setOnClickListener(this);
		if(!setting.isDaXingVersion())
			childView.setOnClickListener(this);
		else 
			setClickDisable(childNameTv, childView);
	}

	/**
	 * Built lazily and reused. The item order, album then camera, matches positions 0 and 1 below
	 * and request codes 0 and 1 in onActivityResult.
	 */
	private void initDialog() {
		if(dialogOperater==null){
			List<TagItem> operationsList = new ArrayList<TagItem>();
			operationsList.add(new TagItem(getString(R.string.from_album)));
			operationsList.add(new TagItem(getString(R.string.from_camara)));
			
			ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList,false,getActivity(),false);
			dialogOperater = new FoxListViewDialog(getActivity(),R.string.view_settings_head_change,adtReceiver);
			dialogOperater.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
						case 0:
							Intent intentAlbum = new Intent(
									Intent.ACTION_PICK, null);
							intentAlbum.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intentAlbum, 0);
							break;
						case 1:
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes its photo to photoName, so the result is read from
							// that file rather than from the returned intent.
							intent.putExtra("orientation", false);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									getCameraTempFile());
							startActivityForResult(intent, 1);
							break;
					}
				}
			});
		}
		

	}
	
	/**
	 * Keeps the URI in origUri because the camera result case crops from this field, not from the
	 * result data.
	 */
	private Uri getCameraTempFile() {
		File tempPhoto = new File(photoName);
		Uri uri = Uri.fromFile(tempPhoto);
		origUri = uri;
		return uri;
	}
	
	private void initHeader(View v) {
		// The header back button behaves like the hardware back key in onKeyDown. In Main it
		// notifies the target fragment and pops; elsewhere it asks whether to log out.
		v.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AutoHideSoft(getActivity()).hideSoftInput();
				if(getActivity() instanceof Main){
					invokeTarget();
					getActivity().getSupportFragmentManager().popBackStack();
				}else{
					showLogoutDialog();
				}
			}

		});
		title = ((TextView) v.findViewById(R.id.header_title));
		if(getActivity() instanceof Main){
			title.setText(R.string.user_info);
		}else{
			title.setText(R.string.perfect_info);
		}
		// The header OK button is routed through onClick to perferInfo.
		TextView oper = (TextView)v.findViewById(R.id.header_operate);
		oper.setVisibility(View.VISIBLE);
		oper.setText(R.string.tv_ok);
		oper.setOnClickListener(this);
	}

	FoxConfirmDialog logoutDialog;
	/**
	 * Built once and reused. Confirming leaves differently by host activity: from AppStart it
	 * opens LoginView and finishes; from LoginView it empties the back stack and clears the login
	 * input; from any other activity it just finishes.
	 */
	public void showLogoutDialog(){
		if (logoutDialog == null) {
			logoutDialog = new FoxConfirmDialog(getActivity(),
					R.string.view_settings_offline, R.string.exit_dialog_content);
			logoutDialog.setCanceledOnTouchOutside(true);
			logoutDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
					if (getActivity() instanceof AppStart) {
						toLoginView();
					} else if (getActivity() instanceof LoginView) {
						clearFragment();
						LoginView login = (LoginView)getActivity();
						login.clearInput();
					} else {
						getActivity().finish();
					}
				}
			});
			logoutDialog.setOnNegativeButtonClickListener(null);
		}
		logoutDialog.show();
	}
	
	/**
	 * Consumes the back key so this fragment controls leaving. All other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(getActivity() instanceof Main){
				invokeTarget();
				getActivity().getSupportFragmentManager().popBackStack();
			}else{
				showLogoutDialog();
			}
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * LoginView is started before this activity finishes, so the app never ends up with no screen
	 * shown.
	 */
	private void toLoginView(){
		Intent intent =new Intent(getActivity(),LoginView.class);
		startActivity(intent);
		getActivity().finish();
	}
	
	
	 public void clearFragment() {
	    FragmentManager fm = getActivity().getSupportFragmentManager();
	    int count = fm.getBackStackEntryCount();
	    // POP_BACK_STACK_INCLUSIVE pops entry 0 and everything above it at once. With exactly one
	    // entry, a plain pop is enough.
	    if (count > 1) {
	      fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);  
	      fm.popBackStack();
	    } else if (count == 1) {
	      fm.popBackStack();
	    }
	}
	 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rolelinear:
			// Role switching is allowed only when the settings permit account binding; otherwise a
			// toast explains why.
			if(!setting.isCanBoundAccount()){
				FoxToast.showToast(appContext, R.string.not_bound_account, Toast.LENGTH_SHORT);
			}else
				switchRole();
			break;
		case R.id.schoollinear:
			joinSchool();
			break;
		case R.id.parentlinear:
			// Adding a parent requires registration to be open in the settings.
			if(!setting.isOpenReg())
				FoxToast.showToast(appContext, R.string.not_open_regist, Toast.LENGTH_SHORT);
			else
				attachParent();
			break;
		case R.id.childLinear:
			// An empty child name or the not-bound text starts the association flow. Once a child
			// is shown, the row edits the relation instead.
			if(TextUtils.isEmpty(childNameTv.getText())||getString(R.string.no_code).equals(childNameTv.getText().toString()))
				associaParent();
			else{
				reboundRelation();
			}
			break;
		case R.id.classlinear:
			joinClass();
			break;
		case R.id.avatar_image:
			initDialog();
			// The dialog exists only after initDialog, so the order of these two calls matters.
			dialogOperater.show(false);
			break;
		case R.id.tel_ll:
			alterTel();
			break;
		case R.id.email_ll:
			alterEmail();
			break;
		case R.id.my_pw:
			Intent intent = new Intent(getActivity(),SettingPasscodeActivity.class);
			startActivity(intent);
			break;
		case R.id.header_operate:
			perferInfo();
			break;
		}
		
	}
	
	/**
	 * The stored relation and the shown child name are passed on through the new fragment's
	 * fields. Its reply comes back to onActivityResult as REQUEST_BOUND_RELATION.
	 */
	private void reboundRelation() {
		String relation = setting.getString("key_relation");
		BoundRelationFragment fragment = new BoundRelationFragment();
		fragment.relations = relation;
		fragment.childName = childNameTv.getText().toString();
		fragment.setTargetFragment(this, REQUEST_BOUND_RELATION);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	private void switchRole() {
		UIhelper.addFragmentToStack(getActivity(), new RoleListFragent());
	}
	
	/**
	 * Non-parents must enter a name. Once the server has given a code, it can't be cleared. Only
	 * when both checks pass is the form sent.
	 */
	private void perferInfo() {
		
		String name ;
		if(TextUtils.isEmpty(nameEdit.getText().toString()))
			name = "";
		else 
			name = nameEdit.getText().toString();
		
		if(!host.isParent()&&TextUtils.isEmpty(name))
			FoxToast.showWarning(getActivity(), R.string.warn_name_empty_input, Toast.LENGTH_SHORT);
		else if(hasSetCode&&TextUtils.isEmpty(codeEdit.getText()))
			FoxToast.showWarning(getActivity(), R.string.warn_clear_code, Toast.LENGTH_SHORT);
		else
			execGet();
	}

	/**
	 * Calls the target's onActivityResult directly with RESULT_OK and a null intent, so any target
	 * must cope with missing data.
	 */
	private void invokeTarget() {
		Fragment target = getTargetFragment();
	    if(target != null) {
	    	target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
	    }
	}

	@SuppressWarnings("unused")
	private void execGet() {
		// The params arrive as name then code, in the order passed to execute. A reply counts as
		// success only when its "success" flag is true; otherwise its "msg" is published as an
		// AlbumConnectException and false is returned.
		BaseTask<String, Boolean> mTask = new BaseTask<String, Boolean>(getActivity()){

			@Override
			protected Boolean doInBackground(String... params) {
				AlbumApiImpl service = new AlbumApiImpl();
				try {
					String json = service.perfectPerInfo(getActivity(),params);
					if(json!=null){
						JSONObject result = new JSONObject(json);
						if(result.optBoolean("success"))
							return true;
						else{
							publishProgress(new AlbumConnectException(result.getString("msg")));
						}
						
					}
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return false;
			}};
		mTask.setFeedListener(new DefaultFeedListener(line2));
		mTask.setTaskListener(new BaseTask.TaskListener<Boolean>() {

			@Override
			public void onSucess(Boolean result) {
				// After a successful save, the name is written to the local account table and the
				// host, and locked for students. The screen can only be left once a school is
				// shown and its stored ID is not the pending "-1"; each failing case shows its own
				// warning instead.
				if(result){
					String name = nameEdit.getText().toString();
					updateName(name);
					host.setName(name);
					if(host.isStudent()){
						nameEdit.setEnabled(false);
					}
					String schoolId = AppContext.getSharedPreferenceUtils().getString("key_user_school_id");
					if("-1".equals(schoolId)&&!TextUtils.isEmpty(schoolNameTv.getText()))
						FoxToast.showWarning(getActivity(), R.string.warn_school_need_review, Toast.LENGTH_SHORT);
					else if(TextUtils.isEmpty(schoolNameTv.getText()))
						FoxToast.showWarning(getActivity(), R.string.warn_must_join_school, Toast.LENGTH_SHORT);
					else{
						// Inside Main the fragment pops back to its caller. From elsewhere it
						// starts Main and finishes the current activity.
						if(getActivity() instanceof Main){
							invokeTarget();
							getActivity().getSupportFragmentManager().popBackStack();
						}
						else{
							Intent intent = new Intent(getActivity(),Main.class);
							startActivity(intent);
							getActivity().finish();
						}
					}
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT);
			}});
		mTask.execute(nameEdit.getText().toString(),codeEdit.getText().toString());
		
	}
	
	/**
	 * Updates the cached account row for the current user with a bound-argument statement, so the
	 * name text never forms part of the SQL.
	 */
	private void updateName(String name){
		DbUtils db = DbManager.getCloverDbUtils(getActivity());
		db.getDatabase().execSQL("UPDATE tb_account SET name = ? WHERE userId = ?;", new Object[]{name, host.getId()});
	}
	
	/**
	 * With no parent shown, a student-type registration fragment opens with this fragment as
	 * target; otherwise the parent list opens under REQUEST_ASSOCIA_PARENT. Both transactions go
	 * on the back stack so back returns here.
	 */
	private void attachParent() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		if(TextUtils.isEmpty(parentNameTv.getText())){
			RegistFragment fragment = RegistFragment.newInstance(null, null, null, RegistFragment.TYPE_STUDENT); 
			fragment.setTarget(this);
			ft.replace(R.id.fragment_container,fragment);
		}else{
			ParentListFragment fragment = new ParentListFragment();
			fragment.setTargetFragment(this, REQUEST_ASSOCIA_PARENT);
			ft.replace(R.id.fragment_container, fragment);
		}
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Replaces the container with the association fragment and adds the change to the back stack.
	 */
	private void associaParent() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		AssociaParentFragment fragment = AssociaParentFragment.newInstance(1);
		fragment.setTargetFragment(this);
		ft.replace(R.id.fragment_container, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Opens the class-code activity with the join_class action under request code 11.
	 */
	private void joinClass() {
		Intent intent  = new Intent(getActivity(), ClassesCodeActivity.class);
		intent.setAction("join_class");
		startActivityForResult(intent, 11);
	}

	/**
	 * Opens the school picker with the select_school action under REQUEST_SELECT_SCHOOL.
	 */
	private void joinSchool() {
		Intent intent = new Intent(getActivity(), JoinSchoolView.class);
		intent.setAction("select_school");
		startActivityForResult(intent, REQUEST_SELECT_SCHOOL);
	}
	
	private void alterEmail() {
		Intent intent = new Intent(getActivity(), ModifyMail.class);
		startActivityForResult(intent, REQUEST_ALTER_EMAIL);
	}
	
	/**
	 * The ViewFlag extra marks the SMS activity as opened from the account screen.
	 * onActivityResult rereads key_mobile afterwards.
	 */
	private void alterTel(){
		Intent intent = new Intent(getActivity(), SmsPatternActivity.class);
		intent.putExtra("ViewFlag", "myaccount_view_flag");
		startActivityForResult(intent,  REQUEST_ALTER_TEL);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every branch requires RESULT_OK, so cancelled picks, crops or edits leave the screen
		// unchanged.
		if(resultCode==Activity.RESULT_OK)
			switch (requestCode) {
				case REQUEST_ALTER_TEL:
					telText.setText(setting.getString("key_mobile"));
					break;
				case REQUEST_ALTER_EMAIL:
					String email = setting.getString("key_email");
					if(!StringUtils.isEmpty(email))
						emailText.setText(email);
					else {
						email = setting.getString("confirmEmail");
						emailText.setText(getString(R.string.format_confim_email, email));
					}
					break;
				case 6:
					// Request 6 is the crop started in startActionCrop, which wrote its output to
					// photoName.
					updateHeadToServer(photoName);
				break;
				case REQUEST_BOUND_RELATION:
					// The name becomes child name plus relation through rebound_relation. It is
					// saved to key_name, the host and the field, and the relation is saved to
					// key_relation.
					String childName = childNameTv.getText().toString();
					String relation = data.getStringExtra("relation");
					String name = appContext.getString(R.string.rebound_relation, childName,relation);
					setting.putConfig("key_name", name);
					setting.putConfig("key_relation",relation);
					appContext.getHost().setName(name);
					nameEdit.setText(name);
					break;
				case 0:
				origUri = data.getData();
					startActionCrop(origUri);// 裁剪图片
					break;
				case 1:
					// The camera photo is cropped from the URI that getCameraTempFile stored,
					// posted with a 10 ms delay on the main thread.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							startActionCrop(origUri);
						}
					}, 10L);

				break;
			default:
				break;
			}
	}
	 
	 /**
	  * Starts the app's own crop action with the source URI and photoName as output, asking for a
	  * 150 by 150 result at quality 100. The result comes back under request code 6.
	  */
	 private void startActionCrop(Uri uri) {
			Intent intent = new Intent(Constants.ACTION_CROP);
			intent.putExtra("output", photoName);
			intent.putExtra("uri", uri);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			intent.putExtra("quality", 100);
			startActivityForResult(intent, 6);
		}
	 
	/**
	 * Deletes the stored contact photo file for this user and evicts the avatar URL from the
	 * bitmap cache, so the next load fetches the new picture.
	 */
	private void clearCache(){
		FileUtils.deleteFile(Constants.buildContactPhotoPath()+"/"+appContext.getHost().getId());
		bmManager.clearAvatarCache(host.getPhoto().getUrl());
	}

	/**
	 * The upload runs on a background thread. An exception is published, but clearCache still runs
	 * and true is still returned, so onSucess always hides the dialog and redraws the avatar.
	 */
	private void UpdateHeadToServer(final Contact contact) {
		BaseTask<Contact, Boolean> mTask = new BaseTask<Contact, Boolean>(
				getActivity()) {

			@Override
			protected Boolean doInBackground(Contact... params) {

				try {
					settingService.changeHeadPicture(host.getId(), params[0],getActivity());

				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				clearCache();
				return true;
			}

		};

		mTask.setFeedListener(new DefaultFeedListener(
				line2));
		mTask.setTaskListener(new BaseTask.TaskListener<Boolean>() {

			@Override
			public void onSucess(Boolean result) {
				dialogOperater.hide();
				if (result) {
					setHeadPicture();
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				dialogOperater.hide();
				FoxToast.showWarning(getActivity(),
						exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		mTask.execute(contact);
	}
	
	/**
	 * Shows the new bitmap with corners rounded at radius 8, or the default avatar when decoding
	 * gave nothing.
	 */
	private void setHeadPicture() {
		if (originPic == null) {
			avatarImage.setImageResource(R.drawable.default_avatar);
		} else
			avatarImage.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(originPic, 8));
	}

	@Inject
	private SettingService settingService;
	
	/**
	 * Decodes the cropped file at a quarter of each dimension (a 1200 by 800 file gives 300 by
	 * 200) and turns it upright by its stored rotation. It then attaches the bitmap to the host's
	 * photo, saves it under the contact photo path, and uploads a Contact carrying the new avatar
	 * URI.
	 */
	private void updateHeadToServer(String picturePath) {
		BitmapFactory.Options opts = BitmapUtils.unOomOpts();
		opts.inSampleSize = 4;
		originPic = BitmapFactory.decodeFile(picturePath,opts);
		int degree = PhoneUtils.readPictureDegree(picturePath);
		if(degree!=0){
			originPic = BitmapUtils.rotateBitmap(originPic, degree);
		}
		FoxBitmap foxBitmap = host.getPhoto();
		host.getPhoto().setBitmap(originPic);
		foxBitmap.setUri(Constants.buildContactPhotoPath()+foxBitmap.getId());
		Contact contact = new Contact();
		contact.setAvatarUrl(foxBitmap.getUri());
		BitmapUtils.persistImageToSdCard(Constants.buildContactPhotoPath(), foxBitmap.getId(), originPic);
		UpdateHeadToServer(contact);
	}
	
	/**
	 * Releases the decoded avatar bitmap along with the fragment, after the host's photo lets go of
	 * it.
	 */
	public void onDestroy() {
		super.onDestroy();
		// originPic stays null until a crop result is decoded, so this cleanup only runs after the
		// avatar was changed.
		if(originPic!=null){
			if(host.getPhoto().getBitmap()==originPic)
				host.getPhoto().setBitmap(null);
			originPic.recycle();
		}
	}

}
