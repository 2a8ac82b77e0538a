package np.app.fixflick.db;

import java.io.File;
import java.sql.PreparedStatement;

import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.video.job.Job;
import org.op.video.job.JobXml;

/** writes a job's settings, its JobXml text, into the job-settings table, keyed by the file */
public class JobWriter {
    /**
     * One row per file: a later write replaces the earlier one.
     */
    public static final String SQL = "INSERT OR REPLACE INTO JOB_SETTINGS (JS_FILE, JS_XML) VALUES (?, ?)";

    /** @return the settings written */
    public String writeSettings(Job job) {
        String xml = new JobXml().getSettings(job);
        try (PreparedStatement st = DbTools.getConnection().prepareStatement(SQL)) {
            st.setString(1, new File(job.getFileName()).getAbsolutePath());
            st.setString(2, xml);
            st.executeUpdate();
        } catch (Exception e) {
            // A failed write is only logged. The text is still returned, so the persistor's
            // baseline moves on even though the database was not written.
            Logger.getLogger().log(e);
        }
        return xml;
    }
}
