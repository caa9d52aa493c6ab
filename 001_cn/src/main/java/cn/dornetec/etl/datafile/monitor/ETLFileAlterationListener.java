/*
 * Turns file events reported by a commons-io observer into ETL process runs. Creating or changing
 * a file starts the process given at construction, with a document that describes the file.
 * Directory events, deletions, and observer start and stop do nothing. In sync mode the process
 * runs on the monitor's polling thread, so a slow process delays the detection of later changes;
 * otherwise each event gets its own thread.
 */
package cn.dornetec.etl.datafile.monitor;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.service.ETLAsynchronousProcessEngine;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.bson.Document;

public class ETLFileAlterationListener implements FileAlterationListener {

    private String processId = "";
    boolean syncFlag = true;

    public ETLFileAlterationListener(String processId, boolean syncFlag) {
        this.processId = processId;
        this.syncFlag = syncFlag;
    }

    @Override
    public void onStart(FileAlterationObserver observer) {

    }

    @Override
    public void onDirectoryCreate(File directory) {

    }

    @Override
    public void onDirectoryChange(File directory) {


    }

    @Override
    public void onDirectoryDelete(File directory) {


    }

    @Override
    public void onFileCreate(File file) {
        //创建文件
        this.startProcess("create", file);

    }

    @Override
    public void onFileChange(File file) {
        this.startProcess("edit", file);

    }

    @Override
    public void onFileDelete(File file) {

    }

    @Override
    public void onStop(FileAlterationObserver observer) {


    }

    /**
     * 启动流程
     *
     * @param action
     * @param file
     */
    private void startProcess(String action, File file) {

        List<String> readFilePath = new ArrayList<String>();
        readFilePath.add(file.getPath());

        IETLBaseProcessEngine engine = ETLProcessEngineUtil.getProcessEngine();
        Document indoc = new Document();
        indoc.put(ETLConstantUtil.NODE_READ_FIELLIST, readFilePath);
        indoc.put("fileName", file.getName());
        // length() and lastModified() give 0 if the file is already gone by this point.
        indoc.put("fileSize", file.length());
        indoc.put("lastModified", file.lastModified());
        indoc.put("fileAction", action);
        indoc.put("changeDateTime", DateTimeUtil.getNow());

        List<Document> dataDocs = new ArrayList<Document>();
        // The copy is taken before DATAKEY is added, so the single data record holds the file
        // fields without containing the list that holds it.
        Document dataDoc = new Document(indoc);
        dataDocs.add(dataDoc);

        indoc.put(ETLConstantUtil.DATAKEY, dataDocs);
        try {
            if (syncFlag) {
                engine.start(processId, indoc, null);
            } else {
                ETLAsynchronousProcessEngine asynchronousProcessEngine = new ETLAsynchronousProcessEngine(processId, "", indoc);
                Thread t = new Thread(asynchronousProcessEngine);
                t.start();
                // Waits 60 ms after starting the thread, so events handled in one poll start their
                // threads at least that far apart.
                Thread.sleep(60);
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
    }


}
