/*
 * Looks up the settings text stored under the job's absolute file path and parses it into the job;
 * any exception is logged and reads as nothing stored.
 */
package np.app.fixflick.db;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.video.job.Job;
import org.op.video.job.JobXml;

/** applies the settings stored for the job's file */
public class JobReader {
    public static final String SQL = "SELECT JS_XML FROM JOB_SETTINGS WHERE JS_FILE = ?";

    /** @return true if settings were stored and applied */
    public boolean readSettings(Job job) {
        try (PreparedStatement st = DbTools.getConnection().prepareStatement(SQL)) {
            // JobWriter keys rows by the absolute path too, so a relative and an absolute name of
            // one file find the same row.
            st.setString(1, new File(job.getFileName()).getAbsolutePath());
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    new JobXml().parseSettings(job, rs.getString(1));
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.getLogger().log(e);
        }
        return false;
    }
}
