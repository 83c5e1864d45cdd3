/* Stand-in of the host platform's log factory: errors and warnings go to stderr; info only when -Dstub.log=true. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    private static class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static boolean verbose() {
            return Boolean.getBoolean("stub.log");
        }

        private void write(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            sb.append(level).append(' ').append(name).append(": ");
            String text = String.valueOf(format);
            int argIndex = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            System.err.println(sb);
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }

        public void info(String message) {
            if (verbose()) {
                write("INFO", message, null);
            }
        }

        public void info(String format, Object... args) {
            if (verbose()) {
                write("INFO", format, args);
            }
        }

        public void warn(String message) {
            write("WARN", message, null);
        }

        public void error(String message) {
            write("ERROR", message, null);
        }

        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        public void error(String message, Throwable t) {
            write("ERROR", message, new Object[] {t});
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), new Object[] {t});
        }
    }
}
