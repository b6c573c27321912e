/*
 * Builds a task graph from an XML file. Each child of the root becomes an EapTask, created by
 * EapTaskFactory from its taskClassName and stored under its taskId attribute. Its taskChain
 * children pair a condition with the id of the next task. The task flagged isFirst sets
 * startTaskId, which callers can pass to getTaskByTaskId to find where to begin. Each group gets
 * its own new TaskContext, and every instance reads through the one static SAXReader set up when
 * the class loads.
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
	 * Shared by every instance, so the feature settings below are applied only once, when the
	 * class loads.
	 */
	private static SAXReader saxReader = new SAXReader();

	static {
		/* keep external entities and DTDs out of task config parsing */
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// parser does not support these features, keep its defaults
		}
	}

	private Map<Integer, EapTask> tasks = new HashMap<Integer, EapTask>();
	/**
	 * Stays 0 if no element carries isFirst="true"; if several do, the last one parsed wins.
	 */
	private int startTaskId = 0;
	private Logger logger = LoggerFactory.getLogger(EapTaskGroup.class);
	private TaskContext taskContext;

	/**
	 * The path is first tried as a plain file system path, then resolved through FileUtil.getFile;
	 * if neither exists, it logs and throws EapException.
	 */
	public EapTaskGroup(String filePath) {
		File file = new File(filePath);
		if (!validate(file)) {
			file = FileUtil.getFile(filePath);
			if(!validate(file)){
				logger.warn("can't new taskGroup with file :" + filePath);
				throw new EapException();
			}
		}
		/* task context */
		taskContext = new TaskContext();
		Document document = null;
		try {
			document = saxReader.read(file);
		} catch (DocumentException e) {
			logger.warn(e.getLocalizedMessage(), e);
		}
		Element root = document.getRootElement();
		/* get task group config */
		@SuppressWarnings("unchecked")
		Iterator<Element> iter = root.elementIterator();
		/* 遍历task */
		while (iter.hasNext()) {
			Element next = iter.next();
			// Each task element needs an integer taskId attribute; a missing attribute gives a
			// NullPointerException and a non-numeric one a NumberFormatException.
			Integer taskId = Integer.valueOf(next.attribute("taskId").getValue());
			// Reading stops at the first taskId already in the map, so no later elements are
			// loaded.
			if (existTask(taskId)) {
				break;
			}
			String taskClassName = next.elementText("taskClassName").trim();
			EapTask task = EapTaskFactory.newTask(taskClassName);
			task.setTaskId(taskId);
			task.setTaskClassName(taskClassName);
			/* is first to run */
			boolean isFirst = next.attribute("isFirst") == null ? false
					: Boolean.valueOf(next.attribute("isFirst").getValue()).booleanValue();
			if (isFirst) {
				startTaskId = taskId;
			}
			/* task chains */
			@SuppressWarnings("unchecked")
			List<Element> taskChains = next.elements("taskChain");
			if (!CollectionUtils.isEmpty(taskChains)) {
				for (Element taskChain : taskChains) {
					EapTaskChain chain = new EapTaskChain();
					// Each taskChain must hold integer condition and nextTaskId child elements, or
					// Integer.valueOf throws.
					chain.setCondition(Integer.valueOf(taskChain.elementText("condition")));
					chain.setNextTaskId(Integer.valueOf(taskChain.elementText("nextTaskId")));
					task.addTaskChain(chain);
				}
			}
			/* add task to context */
			addTask(task);
		}
	}

	private boolean validate(File file) {
		if (!file.exists()) {
			return false;
		}
		return true;
	}

	private boolean existTask(Integer taskId) {
		return tasks.containsKey(taskId);
	}

	public Map<Integer, EapTask> getTasks() {
		return tasks;
	}

	public EapTask getTaskByTaskId(int taskId) {
		return tasks.get(taskId);
	}

	/**
	 * A task with the same id replaces the earlier entry.
	 */
	public void addTask(EapTask task) {
		this.tasks.put(task.getTaskId(), task);
	}

	public int getStartTaskId() {
		return startTaskId;
	}

	public TaskContext getTaskContext() {
		return taskContext;
	}
}
