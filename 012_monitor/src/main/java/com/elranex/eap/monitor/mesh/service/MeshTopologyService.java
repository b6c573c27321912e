/*
 * Contract for the mesh topology kept as per-MAC StatMeshInfo records, with paging from the
 * generic filter service. It reads and stores those records, walks parent and child relations by
 * hop, and changes or removes parents along with the matching add and disconnect commands. It also
 * maintains candidate parent lists, which ClearTask trims every six hours through
 * clearInvalidCadidate.
 */
package com.elranex.eap.monitor.mesh.service;

import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.MeshInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.mesh.bean.CandidateParentApInfo;
import com.elranex.eap.domain.mesh.bean.MeshRelation;
import com.elranex.eap.domain.mesh.document.StatMeshInfo;
import com.elranex.eap.domain.mesh.pojo.ChildAP;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

/**
 * 与Mesh网络相关的接入点的统计关系
 *
 */
public interface MeshTopologyService extends FilterServiceI<StatMeshInfo> {

    public StatMeshInfo getStatMeshByMac(String mac);

    public void deleteStatMeshInfo(String mac);

    public boolean saveStatMesh(StatMeshInfo statMesh);

    /**
     * This form takes the AP MAC directly; an overload further down takes a ControlType and a JSON
     * parameter instead.
     */
    public OperationResponse refreshCandidateParents(String mac);

    public void handleMeshInfo(String mac, MeshInfo meshInfo, boolean setupCompleted);

    /**
     * Returns an OperationResult, whereas changeParentAp returns an OperationResponse, so callers
     * of the two handle different result types.
     */
    public OperationResult disConnectParentAp(String mac, String newParentMac,
                                              boolean notifyWireless, boolean fromAutoElect,
                                              boolean isMesh2Wired);

    public OperationResponse changeParentAp(String mac, String newParentMac, String apType, String site);

    public List<ChildAP> getChildAps(String mac);

    public int getHop(String mac);

    public boolean isOffspring(String fromMac, String childMac);

    public boolean isChild(String fromMac, String ChildMac);

    public List<CandidateParentApInfo> filterCandidateParents(String mac);

    public void refreshStatus(String mac, int newStatus);

    public void sendAddCommand(String oldParent, String newParent, String meshAp, String site);

    public void saveMeshConf(String parentApMac, String meshApMac);

    public void sendDisconnectCommand(String parentApMac, String childApMac);

    /**
     * Result keys are integer hop counts, and each maps to a set of MACs drawn from the given
     * list.
     */
    public Map<Integer, Set<String>> getHopMap(List<String> macs);

    /**
     * Returns nothing; found MACs are added to the caller's childApMacs set, which must therefore
     * be non-null and mutable.
     */
    public void getOffspring(String doubt, Set<String> childApMacs);

    public void deleteMeshConf(Ap ap);

    public void deleteRelationship(String otherParentApMac, String parentApMac, boolean b);

	public int getGenerations(String mac);

	public OperationResponse isValidParent(Ap fromAp, Ap toAp);

	public void removeUplink(String mac);

	public void removeInvalidCadidate(String mac);

	public int getDisChildNum(Ap ap);

	public int calcChildApCnt(Ap ap);

	public String giveDisChild(Ap parentAp);

	public void sendBatchDisconnectCommand(String parentSn, Set<String> childSns);

	/**
	 * Uses the same accumulate-into-argument style as getOffspring: relations are appended to the
	 * supplied list.
	 */
	public void getOffspringMeshRelations(String parent, List<MeshRelation> list);

	public List<StatMeshInfo> getListByStatus(Integer status);

	public void clearInvalidCadidate();

	/**
	 * Both overloads group MeshRelation entries by integer hop; one starts from a single root MAC
	 * and the other from a list of MACs.
	 */
	public Map<Integer, List<MeshRelation>> getApMapByHop(String rootMac);

	public Map<Integer, List<MeshRelation>> getApMapByHop(List<String> apMac);

	public int getChildApsNum(String mac);

    /**
     * Each of these handlers takes a ControlType and a JSON parameter object and answers with an
     * OperationResponse, mirroring several MAC-based methods above.
     */
    OperationResponse getMeshStastic(ControlType controlType, JSONObject parameter);
    OperationResponse getCandidateParents(ControlType controlType, JSONObject parameter);
    OperationResponse getChildAps(ControlType controlType, JSONObject parameter);
    OperationResponse changeParentAp(ControlType controlType, JSONObject parameter);
    OperationResponse isValidParentAp(ControlType controlType, JSONObject parameter);
    OperationResponse refreshCandidateParents(ControlType controlType, JSONObject parameter);
    OperationResponse getApUplink(ControlType controlType, JSONObject parameter);
    OperationResponse getApDownlink(ControlType controlType, JSONObject parameter);

}
