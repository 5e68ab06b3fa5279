package me.goldze.mvvmhabit.http.download;

/**
 * Stand-in for MVVMHabit's ProgressCallBack, which no registry serves: where a download is saved, and
 * what is told of it. com.syverex.shop.utils.DownLoadManager does the download.
 */
public abstract class ProgressCallBack<T> {
    public final String destFileDir;
    public final String destFileName;

    public ProgressCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void onSuccess(T t);

    public abstract void progress(long progress, long total);

    public abstract void onError(Throwable e);
}
