package cn.com.belterix.clover.manager.homeworkdto;

/**
 * A homework in a teacher's list of collected homework. HomeWorkService gives it;
 * nothing reads its fields yet.
 */
public class HomeWorkDTO {
}
