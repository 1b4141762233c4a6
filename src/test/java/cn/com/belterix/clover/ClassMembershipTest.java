/*
 * Robolectric tests that drive the app's screens against the stub server to cover three flows:
 * joining a school, joining a class by its code, and a teacher creating a class. Each test makes
 * or picks an account, signs in, taps through the screens and passes results between activities
 * with Ui.returnResult. It then checks both the text on screen and the fields of the StubData
 * account objects, which the server changes in place. The stub data is shared between tests, so
 * the last test removes the class it adds in a finally block.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import cn.com.belterix.clover.view.ClassCreateActivity;
import cn.com.belterix.clover.view.JoinClassByCodeActivity;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover_mmjy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubData;

import static cn.com.belterix.clover.Ui.click;
import static cn.com.belterix.clover.Ui.text;
import static cn.com.belterix.clover.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Joining a school, joining a class by its code, creating a class. */
@RunWith(RobolectricTestRunner.class)
public class ClassMembershipTest {

    @Test
    public void aTeacherFindsAndJoinsASchool() {
        // No class is passed here, and the next assertion expects sign-in to stop on the
        // info-completion fragment rather than reach Main.
        StubData.Account teacher = Ui.account(StubData.TYPE_TEACHER, "Xu Ming", null);
        Activity login = Ui.signIn(teacher.userName, "secret1");
        assertTrue(Ui.top(login) instanceof PerfectInfoFragment);
        click(login, R.id.schoollinear);
        // The school picker is the activity that the tap on schoollinear started from the login
        // screen.
        Activity join = AppRun.follow(login);
        type(join, R.id.school_search_input, "primary");
        click(join, R.id.school_search_button);
        ListView schools = (ListView) join.findViewById(R.id.school_list);
        // The search answers asynchronously, so this polls until exactly one school matches
        // "primary".
        AppRun.await(() -> schools.getAdapter().getCount() == 1);
        schools.performItemClick(null, 0, 0);
        Ui.dialogButton(R.id.confirm_dialog_positive);
        // Hands the picker's result back to the login activity, which is what refreshes schoolTv;
        // without it the awaited text would never appear.
        Ui.returnResult(login, join);
        Ui.awaitText(login, R.id.schoolTv, "Clover Primary School");
        // The server writes the school onto the same StubData account object, so the test reads it
        // straight from there.
        assertEquals("1", teacher.schoolId);
    }

    @Test
    public void aStudentJoinsAClassByItsCodeThenTheFirstRunStepOpensMain() {
        StubData.Account student = Ui.account(StubData.TYPE_STUDENT, "Gao Fei", null);
        Activity login = Ui.signIn(student.userName, "secret1");
        assertTrue(Ui.top(login) instanceof PerfectInfoFragment);
        click(login, R.id.classlinear);
        Activity classes = AppRun.follow(login);
        // On the class list, header_operate opens the join-by-code screen.
        click(classes, R.id.header_operate);
        Activity join = AppRun.follow(classes);
        type(join, R.id.join_code_input, "C1A102");
        click(join, R.id.join_code_submit);
        // The join goes through only after the confirm dialog's positive button, and the message
        // naming the class shows after that.
        Ui.dialogButton(R.id.confirm_dialog_positive);
        assertTrue(text(join, R.id.join_code_message).contains("Grade 1 Class 2"));
        Ui.returnResult(classes, join);
        ListView list = (ListView) classes.findViewById(R.id.class_listview);
        AppRun.await(() -> list.getAdapter().getCount() == 1);
        // The class list is finished and its result returned to login; only then does classTv on
        // the login screen change.
        classes.finish();
        Ui.returnResult(login, classes);
        Ui.awaitText(login, R.id.classTv, "Grade 1 Class 2");
        assertEquals("102", student.classId);

        // With a school and a class now set, the header button ends the first-run steps, and the
        // next activity it starts is Main.
        click(login, R.id.header_operate);
        assertTrue(Ui.next(login) instanceof Main);
    }

    @Test
    public void anUnknownClassCodeShowsTheServersMessage() {
        // The seeded account signs in straight to Main, so the join screen is built directly from
        // an Intent instead of being reached through the profile.
        Activity main = Ui.signIn("student1", "student123");
        Activity join = Robolectric.buildActivity(JoinClassByCodeActivity.class,
                new Intent(main, JoinClassByCodeActivity.class)).setup().get();
        type(join, R.id.join_code_input, "NOPE42");
        click(join, R.id.join_code_submit);
        // One failure shows the server's text twice, as a toast and in the inline message view.
        assertEquals("No class has this code", Ui.awaitToast());
        assertEquals("No class has this code", text(join, R.id.join_code_message));
        // The failed join leaves the stub account with id 10003 in class 101.
        assertEquals("101", AppRun.server().getData().findById("10003").classId);
    }

    @Test
    public void aTeacherCreatesAClassThatAnotherAccountJoinsByItsCode() {
        // a teacher of the school with no class: the tweet page offers to join or create one
        StubData.Account teacher = Ui.account(StubData.TYPE_TEACHER, "He Jun", null);
        // Puts the teacher into school "1" directly in the stub data, skipping the UI, so sign-in
        // reaches Main.
        AppRun.server().getData().joinSchool(teacher, AppRun.server().getData().findSchool("1"));
        Activity main = Ui.signIn(teacher.userName, "secret1");
        assertTrue(main instanceof Main);
        // The create_class button exists only after the tweet page has loaded, and it must also be
        // shown before the click.
        AppRun.await(() -> Ui.find(main, R.id.create_class) != null && Ui.find(main, R.id.create_class).isShown());
        click(main, R.id.create_class);
        Activity create = AppRun.follow(main);
        assertTrue(create instanceof ClassCreateActivity);
        Spinner grades = (Spinner) create.findViewById(R.id.create_class_grade);
        // The grade spinner is filled asynchronously and must hold two grades; setSelection(1)
        // picks the second one, whose classes the server keeps under grade "12".
        AppRun.await(() -> grades.getAdapter() != null && grades.getAdapter().getCount() == 2);
        grades.setSelection(1);
        type(create, R.id.create_class_name, "Grade 2 Class 9");
        click(create, R.id.create_class_submit);
        // grade2 is the server's live list, so awaiting size 2 sees the new class appended after
        // the one already there, at index 1.
        List<StubData.SchoolClass> grade2 = AppRun.server().getData().findGrade("12").classes;
        AppRun.await(() -> grade2.size() == 2);
        StubData.SchoolClass made = grade2.get(1);
        try {
            // The confirmation text is the profile_create_done string formatted with the class
            // name and the code the server generated.
            Ui.awaitText(create, R.id.create_class_code,
                    create.getString(R.string.profile_create_done, "Grade 2 Class 9", made.code));
            assertEquals("Grade 2 Class 9", made.name);
            assertTrue(teacher.classIds.contains(made.id));

            StubData.Account student = Ui.account(StubData.TYPE_STUDENT, "Wu Di", null);
            // A fresh LoginView is used with the signIn overload that takes an activity, so the
            // student's session replaces the teacher's.
            Activity login = Robolectric.buildActivity(LoginView.class).setup().get();
            Ui.signIn(login, student.userName, "secret1");
            Activity join = Robolectric.buildActivity(JoinClassByCodeActivity.class,
                    new Intent(login, JoinClassByCodeActivity.class)).setup().get();
            type(join, R.id.join_code_input, made.code);
            click(join, R.id.join_code_submit);
            Ui.dialogButton(R.id.confirm_dialog_positive);
            // A successful join finishes the join screen, and the test waits for that before
            // checking the account.
            AppRun.await(join::isFinishing);
            assertEquals(made.id, student.classId);
        } finally {
            // Removes the class from the shared stub list even when an assertion fails, so later
            // tests see grade 12 with only its one original class.
            grade2.remove(made);
        }
    }
}
