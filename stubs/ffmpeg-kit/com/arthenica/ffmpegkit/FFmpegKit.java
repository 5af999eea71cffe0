// Stand-in for ffmpeg-kit, which no registry here serves: runs the machine's ffmpeg
// (Debian's package) with the given arguments and waits for it to end, as the real call does.
package com.arthenica.ffmpegkit;

import java.io.IOException;

public class FFmpegKit {

    /**
     * This stub returns void, whereas ffmpeg-kit's call returns an FFmpegSession.
     */
    public static void executeWithArguments(String[] arguments) {
        String[] command = new String[arguments.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().close();
            process.waitFor();
        } catch (IOException e) {
            throw new RuntimeException("ffmpeg failed to start", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
