/*
 * Checks IOTools against a real file in a JUnit temporary directory and against a path that does
 * not exist. For the existing file, getStream hands the consumer a stream of the UTF-8 content,
 * hasResource is true and readText returns the text. For the missing file, the three-argument
 * getStream passes the path to the not-found callback instead of the consumer.
 */
package com.af.v4.system.plugins.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cn.hutool.core.io.IoUtil;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOToolsTest {
    @TempDir
    Path dir;

    @Test
    void readsExistingFile() throws IOException {
        // writeString returns the written path, which is turned into a string because IOTools
        // takes string paths.
        String path = Files.writeString(dir.resolve("a.txt"), "你好", StandardCharsets.UTF_8).toString();
        List<String> read = new ArrayList<>();
        IOTools.getStream(path, in -> read.add(IoUtil.read(in, StandardCharsets.UTF_8)));
        assertEquals(List.of("你好"), read);
        assertTrue(IOTools.hasResource(path));
        assertEquals("你好", IOTools.readText(path));
    }

    @Test
    void missingFileReachesNotFindable() {
        String path = dir.resolve("none.txt").toString();
        List<String> missing = new ArrayList<>();
        IOTools.getStream(path, in -> fail("no stream expected"), missing::add);
        assertEquals(List.of(path), missing);
        // The two-argument form has no not-found callback. For a missing file it must neither call
        // the consumer nor throw.
        IOTools.getStream(path, in -> fail("no stream expected"));
        assertFalse(IOTools.hasResource(path));
    }
}
