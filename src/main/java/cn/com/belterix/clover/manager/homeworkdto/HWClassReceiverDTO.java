package cn.com.belterix.clover.manager.homeworkdto;

/**
 * A receiver (class or person) a homework can be sent to. HomeWorkService gives it;
 * nothing reads its fields yet.
 */
public class HWClassReceiverDTO {
}
