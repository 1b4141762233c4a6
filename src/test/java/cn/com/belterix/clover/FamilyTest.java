package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.fragment.AssociaParentFragment;
import cn.com.belterix.clover.view.fragment.BoundRelationFragment;
import cn.com.belterix.clover.view.fragment.ParentListFragment;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover.view.fragment.RegistFragment;
import cn.com.belterix.clover_mmjy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubData;

import static cn.com.belterix.clover.Profiles.click;
import static cn.com.belterix.clover.Profiles.find;
import static cn.com.belterix.clover.Profiles.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parents and children on the account page, and switching to a bound role. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

    @Test
    public void aStudentsParentRowListsItsParents() {
        Activity main = Profiles.signIn("student1", "student123");
        Profiles.openProfile(main);
        Profiles.awaitText(main, R.id.parentTv, "Wang Fang");
        click(main, R.id.parentlinear);
        assertTrue(Profiles.top(main) instanceof ParentListFragment);
        ListView list = (ListView) find(main, R.id.class_listview);
        AppRun.await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Wang Fang", ((TextView) row.findViewById(R.id.stu_name)).getText().toString());
    }

    @Test
    public void aStudentWithoutParentsAddsOneByMobileAndCode() {
        StubData.Account student = Profiles.account(StubData.TYPE_STUDENT, "Ma Li", "101");
        Activity main = Profiles.signIn(student.userName, "secret1");
        Profiles.openProfile(main);
        Profiles.awaitText(main, R.id.schoolTv, "Clover Primary School");
        click(main, R.id.parentlinear);
        assertTrue(Profiles.top(main) instanceof RegistFragment);
        String mobile = Profiles.mobile();
        type(main, R.id.accounts_account, mobile);
        click(main, R.id.accounts_get_code);
        AppRun.await(() -> AppRun.server().getLastCode(mobile) != null);
        type(main, R.id.accounts_password, "parent9");
        type(main, R.id.accounts_password_confirm, "parent9");
        type(main, R.id.accounts_code, AppRun.server().getLastCode(mobile));
        click(main, R.id.accounts_submit);
        Profiles.awaitText(main, R.id.parentTv, mobile);
        StubData.Account parent = AppRun.server().getData().findByLogin(mobile);
        assertEquals(StubData.TYPE_PARENT, parent.type);
        assertEquals(student.id, parent.childId);
    }

    @Test
    public void aParentLinksItsChildThenBindsAsFather() {
        StubData.Account child = Profiles.account(StubData.TYPE_STUDENT, "Song Jia", "101");
        child.stdno = child.id + "01";
        StubData.Account parent = Profiles.account(StubData.TYPE_PARENT, "Song Tao", null);
        Activity login = Profiles.signIn(parent.userName, "secret1");
        assertTrue(Profiles.top(login) instanceof PerfectInfoFragment);
        AppRun.await(() -> find(login, R.id.schoollinear).getVisibility() == View.VISIBLE); // the page has loaded
        click(login, R.id.childLinear);
        assertTrue(Profiles.top(login) instanceof AssociaParentFragment);
        type(login, R.id.associa_child_name, "Song Jia");
        type(login, R.id.associa_child_code, child.stdno);
        click(login, R.id.associa_submit);
        Profiles.awaitText(login, R.id.childTv, "Song Jia");
        assertEquals(child.id, parent.childId);

        click(login, R.id.childLinear);
        assertTrue(Profiles.top(login) instanceof BoundRelationFragment);
        click(login, R.id.bound_relation_row);
        Profiles.dialogButton(R.id.check_father);
        Profiles.dialogButton(R.id.dialog_button_positive);
        AppRun.await(() -> Profiles.top(login) instanceof PerfectInfoFragment);
        assertEquals(1, parent.relation);
        assertEquals("爸爸", AppContext.getInstance().getSettingManager().getString("key_relation"));
    }

    @Test
    public void aTeacherSwitchesToItsBoundRole() {
        Activity main = Profiles.signIn("teacher1", "teach123");
        Profiles.openProfile(main);
        Profiles.awaitText(main, R.id.schoolTv, "Clover Primary School");
        click(main, R.id.rolelinear);
        ListView list = (ListView) find(main, R.id.class_listview);
        AppRun.await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Profiles.dialogButton(R.id.confirm_dialog_positive);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
        assertEquals("admin1", next.getStringExtra("key_username"));
    }
}
