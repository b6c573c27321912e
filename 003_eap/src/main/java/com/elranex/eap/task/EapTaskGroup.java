/*
 * Builds a task graph from an XML file in the constructor. Each child of the root becomes a fresh
 * EapTask from EapTaskFactory.newTask, not the shared cache, stored by its taskId with
 * EapTaskChain links that pair a condition with a next taskId. The element marked isFirst sets
 * where a run starts, and one TaskContext is created per group for callers to fetch.
 */
package com.elranex.eap.task;

import com.elranex.eap.exception.EapException;
import com.elranex.eap.util.file.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.xml.sax.SAXException;

public class EapTaskGroup {

    /**
     * Shared by all instances and configured once in the static block below.
     */
    private static SAXReader saxReader = new SAXReader();
    /**
     * Maps taskId to task; addTask overwrites any entry with the same id.
     */
    private Map<Integer, EapTask> tasks;
    /**
     * Stays 0 when no element has isFirst true; if several do, the last one read wins.
     */
    private int startTaskId;
    private Logger logger = LoggerFactory.getLogger(EapTaskGroup.class);
    private TaskContext taskContext;

    static {
        // 禁止解析外部实体
        try {
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // 解析器不支持这些特性
        }
    }

    /**
     * 构造方法，通过配置文件获取启动任务和任务链的关系
     *
     * @param filePath 配置文件路径
     */
    public EapTaskGroup(String filePath) {
        this.tasks = new HashMap<>();
        this.startTaskId = 0;

        // The path is tried as given, then resolved through FileUtil.getFile; only when both miss
        // does construction throw EapException.
        File file = new File(filePath);
        if (!validate(file)) {
            file = FileUtil.getFile(filePath);
            System.out.println("the path of file: " + filePath);
            if (!validate(file)) {
                logger.warn("can't new taskGroup with file :" + filePath);
                throw new EapException();
            }
        }
        taskContext = new TaskContext();
        Document document = null;
        try {
            document = saxReader.read(file);
        } catch (DocumentException e) {
            logger.warn(e.getLocalizedMessage(), e);
        }
        // Each child is expected to have a taskId attribute, a taskClassName element, an optional
        // isFirst attribute and zero or more taskChain elements.
        Element root = document.getRootElement();
        //创建任务链
        Iterator<Element> iter = root.elementIterator();
        while (iter.hasNext()) {
            Element next = iter.next();
            // taskId must be integer text, e.g. taskId="3" gives 3; otherwise Integer.valueOf
            // throws NumberFormatException.
            Integer taskId = Integer.valueOf(next.attribute("taskId").getValue());
            if (existTask(taskId)) {
                // 遇到重复的taskID时停止解析
                break;
            }
            // Whitespace around the class name in the XML is stripped before the class is loaded.
            String taskClassName = next.elementText("taskClassName").trim();
            EapTask task = EapTaskFactory.newTask(taskClassName);
            task.setTaskId(taskId);
            task.setTaskClassName(taskClassName);
            // 判断是否为第一个需要启动的任务
            boolean isFirst = next.attribute("isFirst") == null ? false : Boolean.valueOf(next.attribute("isFirst").getValue());
            if (isFirst) {
                this.startTaskId = taskId;
            }
            List<Element> taskChains = next.elements("taskChain");
            if (!CollectionUtils.isEmpty(taskChains)) {
                for (Element taskChain : taskChains) {
                    EapTaskChain chain = new EapTaskChain();
                    // Both values must be integer text; e.g. condition 1 with nextTaskId 4 adds a
                    // link to task 4 under condition 1.
                    chain.setCondition(Integer.valueOf(taskChain.elementText("condition")));
                    chain.setNextTaskId(Integer.valueOf(taskChain.elementText("nextTaskId")));
                    task.addTaskChain(chain);
                }
            }
            this.addTask(task);
        }
    }

    /**
     * Only existence is checked, so a directory passes here too.
     */
    private boolean validate(File file) {
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    private boolean existTask(Integer taskId) {
        return this.tasks.containsKey(taskId);
    }

    /**
     * @return Map<Integer, EapTask>
     */
    public Map<Integer, EapTask> getTasks() {
        return tasks;
    }

    /**
     * 根据taskId 获取 task实例
     *
     * @param taskId 任务Id
     * @return EapTask
     */
    public EapTask getTaskByTaskId(int taskId) {
        return this.tasks.get(taskId);
    }

    /**
     * 添加task
     *
     * @param task task
     */
    public void addTask(EapTask task) {
        this.tasks.put(task.getTaskId(), task);
    }

    /**
     * 获取启动的任务ID
     *
     * @return int
     */
    public int getStartTaskId() {
        return startTaskId;
    }

    /**
     * 获取EapTaskContext
     *
     * @return EapTaskContext
     */
    public TaskContext getTaskContext() {
        return taskContext;
    }
}
