// Stand-in for eu.chainfire.libsuperuser.Shell (libsuperuser is not served here). It runs the
// commands in a real shell: SH in "sh", SU in "su" only where an su binary exists.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    /** Runs the commands through the given shell's stdin; returns stdout lines, or null on failure. */
    public static List<String> run(String shell, String[] commands) {
        try {
            Process process = new ProcessBuilder(shell).start();
            Writer stdin = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            for (String command : commands) {
                stdin.write(command + "\n");
            }
            stdin.write("exit\n");
            stdin.close();
            List<String> out = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                out.add(line);
            }
            reader.close();
            process.waitFor();
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    public static class SH {
        public static List<String> run(String command) {
            return Shell.run("sh", new String[]{command});
        }
    }

    public static class SU {
        private static String suPath() {
            String path = System.getenv("PATH");
            if (path == null) return null;
            for (String dir : path.split(File.pathSeparator)) {
                File su = new File(dir, "su");
                if (su.isFile() && su.canExecute()) return su.getAbsolutePath();
            }
            return null;
        }

        public static List<String> run(String command) {
            return run(new String[]{command});
        }

        public static List<String> run(String[] commands) {
            String su = suPath();
            return su == null ? null : Shell.run(su, commands);
        }

        /** True when su exists and really grants uid 0. */
        public static boolean available() {
            List<String> out = run("id");
            return out != null && !out.isEmpty() && out.get(0).contains("uid=0");
        }
    }
}
