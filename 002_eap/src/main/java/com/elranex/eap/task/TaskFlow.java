/*
 * Builds a task graph from an XML resource. The constructor loads the named classpath resource and
 * makes a fresh task instance per flow element through TaskFactory.instantiate, not the cached
 * getTask. For each task it records the id, class name and taskChain links and stores the task by
 * id. The flow marked isFirst supplies the start id, which stays 0 if none is marked. Each
 * TaskFlow gets its own TaskContext, which TaskRunner passes to every task it runs.
 */
package com.elranex.eap.task;

import java.io.File;
import java.io.InputStream;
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

/**
 * 任务流, 例如:
 * <flows> <flow taskId="1" isFirst="true"> <taskClassName>com.example.Task1</taskClassName>
 * <taskChain> <condition>1</condition> <nextTaskId>2</nextTaskId> </taskChain> </flow>
 * <flow taskId="2"> <taskClassName>com.example.Task2</taskClassName> </flow> </flows>
 */
public class TaskFlow {
    /**
     * One reader is shared by every TaskFlow, so the features set below apply to all parses.
     */
    private static SAXReader xmlReader = new SAXReader();

    static {
        try {
            // Disables external general and parameter entities, so entity references in a flow
            // file are not resolved from outside sources.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // 解析器不支持时保持默认设置
        }
    }

    // 任务
    private Map<Integer, Task> tasks = new HashMap<>();

    // 首个任务id
    private int firstTaskId = 0;

    private final Logger logger = LoggerFactory.getLogger(TaskFlow.class);

    // 执行上下文
    private TaskContext context;

    /**
     * taskFlow is resolved by Class.getResourceAsStream: relative to this package unless it starts
     * with '/'.
     */
    public TaskFlow(String taskFlow) {
        InputStream inputStream = TaskFlow.class.getResourceAsStream(taskFlow);
        // Only logged; execution continues and the null stream is still passed to read below.
        if (inputStream == null) {
            logger.error("Failed to load {}", taskFlow);
        }

        context = new TaskContext();

        Document doc = null;
        try {
            // On a parse error a warning is logged and doc stays null.
            doc = xmlReader.read(inputStream);
        } catch (DocumentException e) {
            logger.warn(e.getLocalizedMessage(),e);
        }
        Element root = doc.getRootElement();
        Iterator it = root.elementIterator();
        while (it.hasNext()) {
            Element flow = (Element) it.next();
            // The taskId attribute must be present and hold integer text; a missing attribute or
            // text like "a" makes this line throw.
            Integer taskId = Integer.valueOf(flow.attribute("taskId").getValue());
            // 遇到重复的任务id时停止解析
            if (containsTask(taskId)) {
                // Nothing after the duplicate is read: with flow ids 1, 2, 1, 3, task 3 and any
                // later isFirst are never loaded.
                break;
            }

            // Trimmed so that whitespace around the class name in the XML does not break the class
            // lookup.
            String taskClassName = flow.elementText("taskClassName").trim();
            // If the class cannot be created this returns null and the next line throws.
            Task task = TaskFactory.instantiate(taskClassName);
            task.setTaskId(taskId);
            task.setTaskClassName(taskClassName);

            // 添加首个任务
            boolean isFirst = flow.attribute("isFirst") == null ? false :
                    Boolean.valueOf(flow.attribute("isFirst").getValue());
            // Boolean.valueOf accepts "true" in any letter case and treats any other value as
            // false; if several flows are marked, the last one read wins.
            if (isFirst) {
                firstTaskId = taskId;
            }

            // 任务链路
            List<Element> chains = flow.elements("taskChain");
            if (!CollectionUtils.isEmpty(chains)) {
                for (Element chain : chains) {
                    TaskChain taskChain = new TaskChain();
                    // Both values must be integer text; for example <condition>1</condition> makes
                    // the chain match when execute returns 1, which is Task.RESULT_CONTINUE.
                    taskChain.setCondition(Integer.valueOf(chain.elementText("condition")));
                    taskChain.setNextTaskId(Integer.valueOf(chain.elementText("nextTaskId")));
                    // Chains keep document order, which matters because TaskRunner follows the
                    // first chain whose condition matches.
                    task.addChain(taskChain);
                }
            }
            // Stored under the id set above; the duplicate check means no earlier task is ever
            // replaced here.
            addTask(task);
        }
    }

    private boolean fileExists(File file) {
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    private boolean containsTask(Integer id) {
        return tasks.containsKey(id);
    }

    /**
     * Returns the live map, so a caller's changes alter this flow.
     */
    public Map<Integer, Task> getTasks() {
        return tasks;
    }

    /**
     * Returns null for an unknown id, which TaskRunner treats as the end of the run.
     */
    public Task getTask(int id) {
        return tasks.get(id);
    }

    public void addTask(Task task) {
        tasks.put(task.getTaskId(), task);
    }

    /**
     * Still 0 when no flow element was marked isFirst.
     */
    public int getFirstTaskId() {
        return firstTaskId;
    }

    public TaskContext getContext() {
        return context;
    }
}
