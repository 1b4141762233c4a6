package cn.com.belterix.clover.manager.homeworkdto;

/**
 * The content of one homework as a receiver sees it. HomeWorkService gives it;
 * nothing reads its fields yet.
 */
public class HomeWorkContentDTO {
}
