package cn.com.belterix.clover.manager.homeworkdto;

/**
 * A class a teacher can give homework to. HomeWorkService gives it;
 * nothing reads its fields yet.
 */
public class HWClassesDTO {
}
