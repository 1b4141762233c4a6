/*
 * Pairs a queued class file with its download progress. Only code in this package can create a job
 * or set its progress, and progress is volatile because the download thread writes it while
 * screens read it.
 */
package cn.com.belterix.clover.utils.remote;

import cn.com.belterix.clover.manager.dto.ClassFileDTO;

/** A class file queued for download, with how far it has got (0 to 100). */
public class RemoteJob {

    private final ClassFileDTO classFile;
    private volatile int progress;

    RemoteJob(ClassFileDTO classFile) {
        this.classFile = classFile;
    }

    public ClassFileDTO getClassFile() {
        return classFile;
    }

    public int getProgress() {
        return progress;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }
}
