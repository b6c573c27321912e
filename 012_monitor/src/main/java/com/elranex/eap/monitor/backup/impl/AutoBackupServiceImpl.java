/*
 * Writes scheduled backups to a directory and manages the files found there. runAutoBackup reads
 * the AutoBackup schedule, resolves its saving path through cloudKeyService, has backupWriter
 * write a file named from the retention and current time, then trims the directory to the
 * schedule's maximum file count. The restore, export and delete requests each take a bare name
 * from params.fileName, check it against fileNamePattern, require an enabled schedule and a
 * non-empty path, and act on that one file. listBackupFiles builds the listing that both trimming
 * and the paged grid use, so only names matching the pattern are ever seen or removed.
 */
package com.elranex.eap.monitor.backup.impl;

import com.elranex.eap.domain.scheduler.AutoBackupSchedule;
import com.elranex.eap.domain.scheduler.bean.AutoBackupFile;
import com.elranex.eap.domain.scheduler.bean.TaskType;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.monitor.backup.AutoBackupService;
import com.elranex.eap.monitor.backup.BackupWriter;
import com.elranex.eap.monitor.backup.RestoreService;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.monitor.task.service.ScheduleOperations;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.state.HostUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Registered under the bean name autoBackupService; apart from injected collaborators its only
 * instance field is the compiled pattern, which calls only read.
 */
@Component("autoBackupService")
public class AutoBackupServiceImpl implements AutoBackupService {
    private static final Logger logger = LoggerFactory.getLogger(AutoBackupServiceImpl.class);

    /**
     * First segment of every written name; it must stay equal to the literal that opens
     * fileNamePattern, or new files would never be listed, trimmed, restored, exported or deleted.
     */
    private static final String filePrefix = "autobackup";

    /**
     * Divisor for formatFileSize; sizes below it are shown in bytes, the rest in rounded
     * kilobytes.
     */
    private static final int KILOBYTE = 1024;

    /**
     * Accepts only bare names such as autobackup_7days_20240105_0930.cfg, with no directory part.
     * Names written with other day counts never match, so they are neither
     * listed nor trimmed.
     */
    private Pattern fileNamePattern = Pattern.compile("^autobackup_(((7|30|60|90|180|365)days)|1day|SettingsOnly|AllTime)_[0-9]{4}((0[1-9])|(1[0-2]))((0[1-9])|((1|2)[0-9])|30|31)_(((0|1)[0-9])|(2[0-3]))(([0-5])([0-9]))\\.cfg$");

    /**
     * Looked up by the AutoBackup task type name to get the schedule every method works from.
     */
    @Autowired
    private ScheduleRepository scheduleRepository;

    /**
     * Used only when listing finds no saving path, to hand the now disabled schedule back to
     * scheduling.
     */
    @Autowired
    private ScheduleOperations scheduleService;

    /**
     * Writes the backup content; runAutoBackup passes it the open file stream, the retention and
     * the same timestamp used in the file name.
     */
    @Autowired
    private BackupWriter backupWriter;

    /**
     * The qualifier picks the bean named restoreService; only restoreAutoBackupFile uses it,
     * feeding it the stream of the chosen file.
     */
    @Autowired
    @Qualifier("restoreService")
    private RestoreService restoreService;

    /**
     * Turns the schedule's saving path into the directory actually used; an empty result makes
     * every operation stop early.
     */
    @Autowired
    private CloudKeyService cloudKeyService;

    /**
     * Runs one backup cycle: write a new file, then trim. Trimming runs after writing so the new
     * file counts toward the maximum, and it is skipped when the maximum is null.
     */
    @Override
    public void runAutoBackup() {
        logger.debug("Start to auto backup");
        AutoBackupSchedule schedule = (AutoBackupSchedule) scheduleRepository.findByScheduleType(TaskType.AutoBackup.name());
        // An empty path ends the run before any file is written or removed.
        String path = cloudKeyService.getAutoBackupFileSavingPath(schedule.getSavingPath());
        if (StringUtils.isEmpty(path)) {
            logger.warn("Auto backup default path is null");
            return;
        }
        // save backup file
        int retention = schedule.getRetention();
        // Retention maps to the name segment the pattern accepts: -1 gives SettingsOnly, 0
        // AllTime, 1 gives 1day and 30 gives 30days; a value such as 14 gives 14days, which the
        // pattern rejects, so such files are never listed or trimmed.
        String retentionStr;
        switch (retention) {
            case -1:
                retentionStr = "SettingsOnly";
                break;
            case 0:
                retentionStr = "AllTime";
                break;
            case 1:
                retentionStr = retention + "day";
                break;
            default:
                retentionStr = retention + "days";
                break;
        }
        long timestamp = System.currentTimeMillis();
        // The yyyyMMdd_HHmm text, in the default time zone, lines up with the date and time groups
        // of fileNamePattern and with the parts formatBackupTime splits out.
        String dateStr = new SimpleDateFormat("yyyyMMdd_HHmm").format(timestamp);
        StringBuilder builder = new StringBuilder();
        // Gives savingPath, a separator, then autobackup_<retention>_<date>_<time>.cfg.
        builder.append(path)
                .append(File.separator)
                .append(filePrefix)
                .append("_").append(retentionStr)
                .append("_").append(dateStr)
                .append(".cfg");
        String fileName = builder.toString();
        logger.debug("File name is {}", fileName);
        File destFile = new File(fileName);
        // The stream is closed even if writeBackup throws; an IOException from opening or closing
        // the file is only logged, and trimming still runs.
        try (OutputStream out = new FileOutputStream(destFile)) {
            backupWriter.writeBackup(out, retention, timestamp);
        } catch (IOException e) {
            logger.error(e.toString(), e);
        }
        // check file number
        if (null == schedule.getMaxNoOfFiles()) {
            logger.warn("Auto backup maximum file number is null");
            return;
        }
        // The list is in the reverse of AutoBackupFile's natural order, so entries taken from its
        // end are those that sort first in natural order.
        List<AutoBackupFile> list = listBackupFiles(path);
        if (!CollectionUtils.isEmpty(list)) {
            // delete file exceeding maximum number
            while (list.size() > schedule.getMaxNoOfFiles()) {
                AutoBackupFile file = list.get(list.size() - 1);
                deleteBackupFile(path + File.separator + file.getFileName());
                list.remove(list.size() - 1);
            }
        }
    }

    /**
     * Restores from one saved file chosen by name. Checks run as restriction, name, schedule,
     * path; a missing or disabled schedule gives RESTORE_FAILED here, while export and delete
     * answer GENERAL_ERROR for it.
     */
    @Override
    public OperationResponse restoreAutoBackupFile(ControlType pCtl, JSONObject jReq) {
        if (HostUtil.isRestricted()) {
            return new OperationResponse(ResErrorCode.OPERATION_NOT_ALLOWED);
        }
        JSONObject params = jReq.optJSONObject("params");
        // optString gives an empty string for an absent key, which the next check turns into
        // INVALID_PARAMETER.
        String fileName = params.optString("fileName");

        if (StringUtils.isEmpty(fileName)) {
            logger.debug("Auto backup file name is empty");
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // only plain auto backup file names, no paths
        if (!fileNamePattern.matcher(fileName).matches()) {
            logger.warn("Invalid auto backup file name");
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        AutoBackupSchedule schedule = (AutoBackupSchedule) scheduleRepository
                .findByScheduleType(TaskType.AutoBackup.name());
        if (null == schedule || !schedule.isEnable()) {
            logger.warn("AutoBackup Schedule is null or not enabled");
            return new OperationResponse(ResErrorCode.RESTORE_FAILED);
        }
        String path = cloudKeyService.getAutoBackupFileSavingPath(schedule.getSavingPath());
        if (StringUtils.isEmpty(path)) {
            logger.warn("Auto backup default path is null");
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);
        }
        // Because the name matched the pattern it holds no separator, so the file always resolves
        // directly inside the saving path.
        File srcFile = new File(path + File.separator + fileName);
        // The stream stays open for the whole restoreFromStream call and is closed after it
        // returns; a missing or unreadable file raises an IOException and yields RESTORE_FAILED.
        try (InputStream in = new FileInputStream(srcFile)) {
            return restoreService.restoreFromStream(in);
        } catch (IOException e) {
            logger.error("Restore from file {} error, file illegal or not exist", fileName);
            return new OperationResponse(ResErrorCode.RESTORE_FAILED);
        }
    }

    /**
     * Sends one saved file to the HTTP response as an attachment, after the same checks in the
     * same order as restore.
     */
    @Override
    public OperationResponse exportAutoBackupFile(HttpServletResponse response, ControlType pCtl, JSONObject jReq) {
        if (HostUtil.isRestricted()) {
            return new OperationResponse(ResErrorCode.OPERATION_NOT_ALLOWED);
        }
        JSONObject params = jReq.optJSONObject("params");
        String fileName = params.optString("fileName");

        if (StringUtils.isEmpty(fileName)) {
            logger.debug("Auto backup file name is empty");
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // only plain auto backup file names, no paths
        if (!fileNamePattern.matcher(fileName).matches()) {
            logger.warn("Invalid auto backup file name");
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        AutoBackupSchedule schedule = (AutoBackupSchedule) scheduleRepository
                .findByScheduleType(TaskType.AutoBackup.name());
        if (null == schedule || !schedule.isEnable()) {
            logger.warn("AutoBackup Schedule is null or not enabled");
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);
        }
        String path = cloudKeyService.getAutoBackupFileSavingPath(schedule.getSavingPath());
        if (StringUtils.isEmpty(path)) {
            logger.warn("Auto backup default path is null");
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);
        }
        // Both the file stream and the response stream are closed when the block ends, whatever
        // the outcome.
        try (InputStream in = new FileInputStream(path + File.separator + fileName); OutputStream os = response.getOutputStream()) {
            // The buffer is sized by available() and read with a single read call; a return of -1
            // means the stream was already at its end and is reported as BACKUP_FILE_READ_FAILED.
            byte[] data = new byte[in.available()];
            if (in.read(data) != -1) {
                // reset clears buffered output and earlier headers, so only the headers set below
                // go out with the data.
                response.reset();
                response.setCharacterEncoding("utf-8");
                response.setHeader("Cache-Control", "max-age:3");
                // The header carries the checked name, so the download keeps the backup's own file
                // name.
                response.setHeader("Content-Disposition", "attachment;fileName=" + new String(fileName.getBytes("UTF-8"), "UTF-8"));
                os.write(data);
                os.flush();
                return CommonResponses.SUCCESS;
            } else {
                logger.error("Read auto backup file {} {} error.", path, fileName);
                return new OperationResponse(ResErrorCode.BACKUP_FILE_READ_FAILED);
            }
        } catch (IOException e) {
            // Any IOException, including a missing file, is logged and answered with
            // BACKUP_FILE_READ_FAILED.
            logger.warn(e.toString(), e);
            return new OperationResponse(ResErrorCode.BACKUP_FILE_READ_FAILED);
        }
    }

    /**
     * Deletes one saved file by name after the same checks as restore and export; the reply is
     * SUCCESS even when the file could not be deleted, since deleteBackupFile only logs that case.
     */
    @Override
    public OperationResponse deleteAutoBackupFile(ControlType pCtl, JSONObject jReq) {
        if (HostUtil.isRestricted()) {
            return new OperationResponse(ResErrorCode.OPERATION_NOT_ALLOWED);
        }
        JSONObject params = jReq.optJSONObject("params");
        String fileName = params.optString("fileName");

        if (StringUtils.isEmpty(fileName)) {
            logger.debug("Auto backup file name is empty");
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // only plain auto backup file names, no paths
        if (!fileNamePattern.matcher(fileName).matches()) {
            logger.warn("Invalid auto backup file name");
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        AutoBackupSchedule schedule = (AutoBackupSchedule) scheduleRepository
                .findByScheduleType(TaskType.AutoBackup.name());
        if (null == schedule || !schedule.isEnable()) {
            logger.warn("AutoBackup Schedule is null or not enabled");
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);
        }
        String path = cloudKeyService.getAutoBackupFileSavingPath(schedule.getSavingPath());
        if (StringUtils.isEmpty(path)) {
            logger.warn("Auto backup default path is null");
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);
        }
        OperationResponse res = deleteBackupFile(path + File.separator + fileName);
        return res;
    }

    /**
     * Returns one page of saved files for a grid. It has no restriction check, and a missing or
     * disabled schedule yields an empty grid with SUCCESS rather than an error.
     */
    @Override
    public OperationResponse getGridAutoBackupFiles(ControlType pCtl, JSONObject jReq) {
        JSONObject params = jReq.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }
        // params is bound onto QueryData, which supplies the page number and page size used below;
        // the Grid is built from the same query.
        QueryData reqData = (QueryData) JSONObject.toBean(params, QueryData.class);
        Grid grid = new Grid(reqData);
        AutoBackupSchedule schedule = (AutoBackupSchedule) scheduleRepository
                .findByScheduleType(TaskType.AutoBackup.name());
        if (null == schedule) {
            grid.setTotalRows(0);
            grid.setData(new ArrayList<>());
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        } else {
            if (!schedule.isEnable()) {
                grid.setTotalRows(0);
                grid.setData(new ArrayList<>());
                return new OperationResponse(ResErrorCode.SUCCESS, grid);
            } else {
                String path = cloudKeyService.getAutoBackupFileSavingPath(schedule.getSavingPath());
                if (StringUtils.isEmpty(path)) {
                    logger.warn("Auto backup default path is null");
                    // A schedule without a usable path is disabled and passed to refreshSchedule,
                    // so listing the grid can change scheduling as a side effect.
                    schedule.setEnable(false);
                    scheduleService.refreshSchedule(schedule);
                    grid.setTotalRows(0);
                    grid.setData(new ArrayList<>());
                    return new OperationResponse(ResErrorCode.SUCCESS, grid);
                }
                List<AutoBackupFile> list = listBackupFiles(path);
                if (!CollectionUtils.isEmpty(list)) {
                    int currentPage = reqData.getCurrentPage();
                    int currentPageSize = reqData.getCurrentPageSize();
                    // Pages are 1-based. Example: page 3 of size 10 over 25 files gives from 20
                    // and to 30, clipped to 25, so entries 20 to 24 are shown; page 4 gives from
                    // 30 and to 25, then from 25, an empty page.
                    int from = (currentPage - 1) * currentPageSize;
                    int to = currentPage * currentPageSize;
                    if (to > list.size()) {
                        to = list.size();
                    }
                    // a page past the end yields an empty page
                    if (from > to) {
                        from = to;
                    }
                    // totalRows is the full count of matching files, not the length of the page.
                    grid.setTotalRows(list.size());
                    grid.setData(list.subList(from, to));
                } else {
                    grid.setTotalRows(0);
                    grid.setData(new ArrayList<>());
                }
            }
        }
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * extract the backup time from the backup file name
     */
    private String formatBackupTime(String backupFileName) {
        // Cutting at the last dot removes .cfg before splitting, so the time part holds just its
        // four digits.
        String name = backupFileName.substring(0, backupFileName.lastIndexOf('.'));
        String[] split = name.split("_");
        String dateStr = split[2];
        String timeStr = split[3];
        // MM/dd/yyyy HH:mm
        String year = dateStr.substring(0, 4);
        String month = dateStr.substring(4, 6);
        String day = dateStr.substring(6, 8);

        String hour = timeStr.substring(0, 2);
        String minute = timeStr.substring(2, 4);

        return month + "/" + day + "/" + year + " " + hour + ":" + minute;

    }

    /**
     * parse dateStr to timestamp
     *
     * @param dateStr (MM/dd/yyyy HH:mm) -> timestamp (ms)
     */
    private Long parseTimestamp(String dateStr) {
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        try {
            return df.parse(dateStr).getTime();
        } catch (Exception e) {
            logger.error("Parse date format {} error", dateStr);
            return 0L;
        }
    }

    /**
     * Below 1024 bytes the size is shown in bytes, otherwise in kilobytes rounded to the nearest
     * whole number, both with the default locale's grouping. Examples: 1023 gives 1,023 B, 1536
     * gives 2 KB, 2,048,000 gives 2,000 KB.
     */
    private String formatFileSize(long size) {
        DecimalFormat format = new DecimalFormat("#,###");
        if (size < KILOBYTE) {
            return format.format(size) + " B";
        } else {
            // Multiplying by 1.0 makes the division floating point so Math.round can round up;
            // integer division would cut 1536/1024 to 1.
            return format.format(Math.round(size / (KILOBYTE * 1.0))) + " KB";
        }
    }

    /**
     * An empty path gives BACKUP_FILE_PATH_EMPTY; otherwise the answer is SUCCESS whether or not
     * File.delete worked, and only the log tells the two apart. Callers here pass savingPath plus
     * separator plus name, which is never empty.
     */
    private OperationResponse deleteBackupFile(String path) {
        if (StringUtils.isEmpty(path)) {
            logger.debug("Auto backup file is empty");
            return new OperationResponse(ResErrorCode.BACKUP_FILE_PATH_EMPTY);
        }
        if (new File(path).delete()) {
            logger.info("Delete auto backup file {} succeed.", path);
        } else {
            logger.warn("Can not delete auto backup file {} ", path);
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Lists the directory's files whose names match fileNamePattern, each with its name, formatted
     * size, display time and timestamp. A missing path, a path that is not a directory, or a null
     * from list() each give an empty list, never null.
     */
    private List<AutoBackupFile> listBackupFiles(String path) {
        File dir = new File(path);
        List<AutoBackupFile> list = new ArrayList<>();
        if (!dir.exists() || !dir.isDirectory()) {
            return list;
        }
        String[] fileNames = dir.list();
        if (null == fileNames) {
            return list;
        }
        for (String fileName : fileNames) {
            // Names outside the pattern, including any other files in the directory, are skipped,
            // so trimming never removes them.
            if (StringUtils.isEmpty(fileName) || !fileNamePattern.matcher(fileName).matches()) {
                continue;
            }
            logger.debug("Filename {} is valid", fileName);
            File file = new File(path + File.separator + fileName);
            // set backup file name,size,backup time
            AutoBackupFile autoBackupFile = new AutoBackupFile();
            autoBackupFile.setFileName(fileName);
            autoBackupFile.setSize(formatFileSize(file.length()));
            autoBackupFile.setBackupTime(formatBackupTime(fileName));
            // The timestamp is parsed back from the display string, so it has minute precision; a
            // failed parse leaves 0.
            autoBackupFile.setTimeStamp(parseTimestamp(autoBackupFile.getBackupTime()));
            list.add(autoBackupFile);
        }
        // Sorts by the reverse of AutoBackupFile's own ordering; runAutoBackup trims from the end
        // of this order and the grid pages through it.
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }
}
