/*
 * Opens the HSQLDB DatabaseManagerSwing window on a new thread, with no arguments.
 */
package net.vellaren.file;

import org.hsqldb.util.DatabaseManagerSwing;

public class StartHsqlSwing {
    public static void main(String[] args) {
        new Thread() {
            @Override
            public void run() {
                DatabaseManagerSwing.main(new String[0]);
            }
        }.start();
    }
}
