/*
 * Loads files through Hutool's FileUtil: getStream opens a stream, hands it to a callback and
 * closes it afterwards, reporting a missing file to a separate handler instead of failing.
 */
package com.af.v4.system.plugins.io;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class IOTools {
    @FunctionalInterface
    public interface StreamRunnable {
        void run(InputStream inputStream);
    }
    @FunctionalInterface
    public interface NotFindable {
       void run(String notFindPath);
    }
    public static void getStream(String path, StreamRunnable runnable){
        // Missing files are silently ignored in this overload.
        getStream(path, runnable, notFindPath -> {});
    }
    public static void getStream(String path, StreamRunnable runnable, NotFindable notFindable){
        try (InputStream stream = FileUtil.getInputStream(path)){
            runnable.run(stream);
        }catch (IOException | IORuntimeException e){
            // Only failures caused by FileNotFoundException reach notFindable; others, including
            // an IORuntimeException thrown inside the callback, are rethrown wrapped.
            if(e.getCause() instanceof FileNotFoundException){
                notFindable.run(path);
                return;
            }

            throw new RuntimeException(e);
        }
    }

    public static boolean hasResource(String path){
        return FileUtil.exist(path);
    }

    public static String readText(String filePath){
       return FileUtil.readUtf8String(filePath);
    }
}
