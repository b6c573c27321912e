/*
 * Declares the mesh statistics service as two sets of calls over stored StatMeshInfo records,
 * which it can also filter through FilterServiceI. The internal calls take AP MACs or Ap objects.
 * The request-facing calls take a ControlType and a JSONObject request and answer with an
 * OperationResponse. refreshCandidateParents, changeParentAp and getChildAps come in both forms,
 * so a change to one form may need the same change in the other.
 */
package com.elranex.eap.monitor.mesh.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.MeshInfo;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.mesh.bean.CandidateParentApInfo;
import com.elranex.eap.domain.mesh.bean.MeshRelation;
import com.elranex.eap.domain.mesh.document.StatMeshInfo;
import com.elranex.eap.domain.mesh.pojo.ChildAP;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Mesh statistics and relations: the stored mesh info of each AP, its parent and children, the
 * hops from the wired root, and the mesh commands sent to the APs.
 */
public interface StatMeshServiceI extends FilterServiceI<StatMeshInfo> {

    StatMeshInfo getStatMeshByMac(String mac);

    void deleteStatMeshInfo(String mac);

    boolean saveStatMesh(StatMeshInfo statMeshInfo);

    void handleMeshInfo(String parentMac, MeshInfo meshInfo, boolean parentAlive);

    OperationResponse refreshCandidateParents(String apMac);

    /**
     * Internal form of the parent change; like sendAddCommand, it takes a username and password
     * along with the MACs.
     */
    OperationResponse changeParentAp(String apMac, String newParentMac, String username, String password);

    OperationResponse isValidParent(Ap childAp, Ap newParentAp);

    void sendDisconnectCommand(String parentMac, String childMac);

    void sendAddCommand(String parentMac, String childMac, String username, String password);

    void saveMeshConf(String apMac, String parentMac);

    void deleteMeshConf(Ap offlineAp);

    /**
     * Returns an OperationResult, not an OperationResponse; there is no overload with defaults, so
     * every caller sets all three flags itself.
     */
    OperationResult disConnectParentAp(String apMac, String parentMac, boolean sendQS, boolean deleteTryParent, boolean discoveryReset);

    void deleteRelationship(String parentMac, String apMac, boolean deleteTryParent);

    void refreshStatus(String mac, int status);

    List<ChildAP> getChildAps(String parentApMac);

    int getChildApsNum(String parentApMac);

    List<CandidateParentApInfo> filterCandidateParents(String apMac);

    int getHop(String apMac);

    int getGenerations(String apMac);

    Map<Integer, Set<String>> getHopMap(List<String> macs);

    /**
     * Overloaded by a list of MACs or by a site; both forms return relations grouped under an
     * Integer key.
     */
    Map<Integer, List<MeshRelation>> getApMapByHop(List<String> macs);

    Map<Integer, List<MeshRelation>> getApMapByHop(String site);

    boolean isOffspring(String mac1, String mac2);

    boolean isChild(String mac1, String mac2);

    /**
     * Returns nothing, so results can reach the caller only through the set it passes in; the
     * caller allocates that set.
     */
    void getOffspring(String parentMac, Set<String> children);

    void removeUplink(String parentMac);

    void removeInvalidCadidate(String apMac);

    int getDisChildNum(Ap parentAp);

    String giveDisChild(Ap parentAp);

    int calcChildApCnt(Ap parentAp);

    /**
     * Follows the same pattern as getOffspring: the caller supplies the list that receives the
     * relations.
     */
    void getOffspringMeshRelations(String mac, List<MeshRelation> offsprings);

    void sendBatchDisconnectCommand(String parentMac, Set<String> childs);

    /**
     * status is a boxed Integer, so a caller can pass null here.
     */
    List<StatMeshInfo> getListByStatus(Integer status);

    void clearInvalidCadidate();

    OperationResponse isValidParentAp(ControlType controlType, JSONObject req);

    OperationResponse refreshCandidateParents(ControlType controlType, JSONObject req);

    OperationResponse getMeshStastic(ControlType controlType, JSONObject req);

    OperationResponse getCandidateParents(ControlType controlType, JSONObject req);

    OperationResponse getChildAps(ControlType controlType, JSONObject req);

    OperationResponse changeParentAp(ControlType controlType, JSONObject req);

    OperationResponse getApDownlink(ControlType controlType, JSONObject req);

    OperationResponse getApUplink(ControlType controlType, JSONObject req);
}
