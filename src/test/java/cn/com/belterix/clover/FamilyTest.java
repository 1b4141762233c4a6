/*
 * Tests the family rows of the account page and switching to a bound role. For a student, the
 * parent row leads to ParentListFragment when parents exist and to RegistFragment's sign-up form
 * when there are none; addParent fills that form using the code the stub server records for each
 * mobile. A parent links a child by name and student number and then picks a relation. A teacher's
 * role switch ends by starting LoginView with the bound account's user name. Results are checked
 * on screen and on the StubData accounts the server updates.
 */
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

import static cn.com.belterix.clover.Ui.click;
import static cn.com.belterix.clover.Ui.find;
import static cn.com.belterix.clover.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parents and children on the account page, and switching to a bound role. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

    @Test
    public void aStudentsParentRowListsItsParents() {
        // The seeded student1 already has one parent, whose name the profile shows.
        Activity main = Ui.signIn("student1", "student123");
        Ui.openProfile(main);
        Ui.awaitText(main, R.id.parentTv, "Wang Fang");
        click(main, R.id.parentlinear);
        assertTrue(Ui.top(main) instanceof ParentListFragment);
        ListView list = (ListView) find(main, R.id.class_listview);
        AppRun.await(() -> list.getAdapter().getCount() == 1);
        // The row is built from the adapter directly, so the check does not depend on the list
        // having laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Wang Fang", ((TextView) row.findViewById(R.id.stu_name)).getText().toString());
    }

    @Test
    public void aStudentWithoutParentsAddsOneByMobileAndCode() {
        // The new student has class 101 but no parent, which is why the parent row opens the
        // sign-up form rather than a list.
        StubData.Account student = Ui.account(StubData.TYPE_STUDENT, "Ma Li", "101");
        Activity main = Ui.signIn(student.userName, "secret1");
        Ui.openProfile(main);
        Ui.awaitText(main, R.id.schoolTv, "Clover Primary School");
        click(main, R.id.parentlinear);
        assertTrue(Ui.top(main) instanceof RegistFragment);
        // The new parent's mobile is its login, and the profile's parent row shows that mobile.
        String mobile = addParent(main);
        Ui.awaitText(main, R.id.parentTv, mobile);
        // The server created a parent-type account under that mobile and set its childId to the
        // student.
        StubData.Account parent = AppRun.server().getData().findByLogin(mobile);
        assertEquals(StubData.TYPE_PARENT, parent.type);
        assertEquals(student.id, parent.childId);
        // a second parent, added from the parents' list, shows in that list
        click(main, R.id.parentlinear);
        assertTrue(Ui.top(main) instanceof ParentListFragment);
        // In the parents' list, header_operate opens the same sign-up form again.
        click(main, R.id.header_operate);
        addParent(main);
        // After the submit, the screen returns to the parents' list, which must then hold both
        // parents.
        AppRun.await(() -> Ui.top(main) instanceof ParentListFragment);
        ListView list = (ListView) find(main, R.id.class_listview);
        AppRun.await(() -> list.getAdapter().getCount() == 2);
    }

    /** RegistFragment's parent form: a new mobile, a password and the code sent to that mobile. */
    private static String addParent(Activity main) {
        // A fresh mobile on each call, so every call registers a new account.
        String mobile = Ui.mobile();
        type(main, R.id.accounts_account, mobile);
        click(main, R.id.accounts_get_code);
        // The code is issued asynchronously and the stub server keeps the last one per mobile, so
        // it must exist before it is typed.
        AppRun.await(() -> AppRun.server().getLastCode(mobile) != null);
        type(main, R.id.accounts_password, "parent9");
        type(main, R.id.accounts_password_confirm, "parent9");
        type(main, R.id.accounts_code, AppRun.server().getLastCode(mobile));
        click(main, R.id.accounts_submit);
        return mobile;
    }

    @Test
    public void aParentLinksItsChildThenBindsAsFather() {
        StubData.Account child = Ui.account(StubData.TYPE_STUDENT, "Song Jia", "101");
        // The child's student number is its id with "01" appended, for example id "1234" gives
        // "123401"; the parent types it as the child code below.
        child.stdno = child.id + "01";
        StubData.Account parent = Ui.account(StubData.TYPE_PARENT, "Song Tao", null);
        Activity login = Ui.signIn(parent.userName, "secret1");
        assertTrue(Ui.top(login) instanceof PerfectInfoFragment);
        // childTv shows the no_code text once the page has loaded, and waiting for it keeps the
        // next click from hitting an empty page.
        Ui.awaitText(login, R.id.childTv, Ui.text(R.string.no_code)); // the page has loaded
        click(login, R.id.childLinear);
        assertTrue(Ui.top(login) instanceof AssociaParentFragment);
        type(login, R.id.associa_child_name, "Song Jia");
        type(login, R.id.associa_child_code, child.stdno);
        click(login, R.id.associa_submit);
        Ui.awaitText(login, R.id.childTv, "Song Jia");
        assertEquals(child.id, parent.childId);

        // Once a child is linked, the same row opens BoundRelationFragment instead of the link
        // form.
        click(login, R.id.childLinear);
        assertTrue(Ui.top(login) instanceof BoundRelationFragment);
        click(login, R.id.bound_relation_row);
        Ui.dialogButton(R.id.check_father);
        Ui.dialogButton(R.id.dialog_button_positive);
        AppRun.await(() -> Ui.top(login) instanceof PerfectInfoFragment);
        // The choice is stored in two places: as 1 on the stub account and as a label under
        // key_relation in the app's settings.
        assertEquals(1, parent.relation);
        assertEquals("爸爸", AppContext.getInstance().getSettingManager().getString("key_relation"));
    }

    @Test
    public void aTeacherSwitchesToItsBoundRole() {
        // The seeded teacher1 has exactly one bound role, so the list holds one row.
        Activity main = Ui.signIn("teacher1", "teach123");
        Ui.openProfile(main);
        Ui.awaitText(main, R.id.schoolTv, "Clover Primary School");
        click(main, R.id.rolelinear);
        ListView list = (ListView) find(main, R.id.class_listview);
        AppRun.await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Ui.dialogButton(R.id.confirm_dialog_positive);
        // The switch starts LoginView with the bound account's user name in key_username, and the
        // test reads that intent from the application's started activities.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
        assertEquals("admin1", next.getStringExtra("key_username"));
    }
}
