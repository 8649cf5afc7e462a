/*
 * Runs the licence check, then uses one SVN URL and one set of credentials to list recent changes,
 * check out HEAD, run the source check on that checkout, and write an Excel report next to it. The
 * licence call must come first, because every other job throws IllegalStateException until a check
 * has passed.
 */
import com.lanbeno.util.common.Jsptzs;
import com.lanbeno.util.common.SvnFile;
import com.lanbeno.util.common.ViolationDto;
import com.lanbeno.util.support.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Runs every job once. Arguments: svnURL user password todir, then the seven values of
 * Jsptzs.validLicense (serial, machine code and the five licence values).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        System.out.println("Machine code: " + HostInfo.getMachineCode());
        try {
            // args[4] to args[10] go to the licence check. With fewer than eleven arguments, main
            // ends in ArrayIndexOutOfBoundsException, which the catch below does not handle.
            Jsptzs.validLicense(args[4], args[5], args[6], args[7], args[8], args[9], args[10]);
            List files = Jsptzs.findAllRecentChangeFile(args[0], args[1], args[2], 7);
            for (Iterator it = files.iterator(); it.hasNext();) {
                SvnFile file = (SvnFile) it.next();
                System.out.println("Changed: " + file.getFileName() + " by " + file.getAuthor());
            }
            File todir = new File(args[3]);
            Jsptzs.checkout(args[0], args[1], args[2], todir);
            System.out.println("Checked out to " + todir);
            List violations = Jsptzs.checkSource(todir.getPath(), "5", "UTF-8");
            for (Iterator it = violations.iterator(); it.hasNext();) {
                ViolationDto dto = (ViolationDto) it.next();
                System.out.println("Violation: " + dto.getClassName() + ":" + dto.getBeginLine() + " " + dto.getRuleName());
            }
            // The report sits beside the folder, not inside it: a todir of out/wc gives
            // out/wc.xls.
            File report = new File(todir.getPath() + ".xls");
            OutputStream os = new FileOutputStream(report);
            Jsptzs.generateReport(violations, os);
            os.close();
            System.out.println("Report: " + report);
        } catch (IllegalStateException ex) {
            System.out.println(ex.getMessage());
        }
    }
}
