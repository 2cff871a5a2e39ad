/*
 * Keeps recommendation nodes per tag and serves their ids ranked by priority. insert and remove
 * edit nmap. calRecommend then rebuilds qmap, one priority queue per tag, and recomputes every
 * node's priority. getRecommendCount and getRecommend read only qmap, so changes made after
 * calRecommend are not ranked until it runs again. The write lock covers edits and the rebuild,
 * and the read lock covers the two queries.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge.mastery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RecommendManager implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static class SingletonHolder {
		private static final RecommendManager INSTANCE = new RecommendManager();
	}
	
	public static final RecommendManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private RecommendManager() {
	}
	
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock r = lock.readLock();
	private final Lock w = lock.writeLock();
	
	/**
	 * tag -> (node id -> node). A node inserted again with the same tag and id replaces the old
	 * one.
	 */
	private Map<String, HashMap<String, RecommendNode> > nmap = null;
	
	/**
	 * Ranking per tag built by calRecommend; it holds the same node objects that nmap holds.
	 */
	private Map<String, PriorityQueue<RecommendNode> > qmap = null;
	
	private List<String> resultCache = new ArrayList<String>(); 
	
	/**
	 * Returns -1 for an empty id or tag. Both must be non-null, since equals is called on them.
	 */
	public int insert(RecommendNode n) {
		
		if(n.getId().equals("") || n.getTag().equals("")) {
			return -1;
		}
		
		this.getW().lock();
		try {
			if(!this.getNmap().containsKey(n.getTag())) {
				this.getNmap().put(n.getTag(), new HashMap<String, RecommendNode>());
			}
			HashMap<String, RecommendNode> tagNodes = this.getNmap().get(n.getTag());
			tagNodes.put(n.getId(), n);
			
		} finally {
			this.getW().unlock();
		}
		
		return 0;
	}
	
	public int remove(RecommendNode n) {
		
		if(n.getId().equals("") || n.getTag().equals("")) {
			return -1;
		}
		
		this.getW().lock();
		try {
			if(this.getNmap().containsKey(n.getTag())) {
				HashMap<String, RecommendNode> tagNodes = this.getNmap().get(n.getTag());
				tagNodes.remove(n.getId());
			}
			
		} finally {
			this.getW().unlock();
		}

		return 0;
	}
	
	public int remove(String tag, String nodeId) {
		
		// A throwaway node is enough, because remove matches only on tag and id.
		RecommendNode tn = new RecommendNode(tag, nodeId, null, 0);
		return this.remove(tn);
	}
	
	/**
	 * Rebuilds every queue from scratch, so a tag emptied by remove still gets an empty queue.
	 * Each stored node must carry an Ebbinghaus, since calPriority reads its rate.
	 */
	public int calRecommend() {
		
		this.getW().lock();
		try {
			this.getQmap().clear();
			this.resultCache.clear();
			
			Iterator<Map.Entry<String, HashMap<String, RecommendNode> > > iter1 = this.getNmap().entrySet().iterator();
			while(iter1.hasNext()) {
				Map.Entry<String, HashMap<String, RecommendNode> > entry = iter1.next();
				String tag = entry.getKey();
				HashMap<String, RecommendNode> th = entry.getValue();
				
				Comparator<RecommendNode> comp = new Comparator<RecommendNode>() {
					@Override
					public int compare(RecommendNode o1, RecommendNode o2) {
						double a = o1.getPriority();
						double b = o2.getPriority();
						// Highest priority first; nodes with equal priority come out in no set
						// order.
						return a > b ? -1 : (a < b ? 1 : 0);
					}
				};
				this.getQmap().put(tag, new PriorityQueue<RecommendNode>(100, comp) );
				PriorityQueue<RecommendNode> tq = this.getQmap().get(tag);
				
				Iterator<Map.Entry<String, RecommendNode> > iter2= th.entrySet().iterator();
				while(iter2.hasNext()) {
					Map.Entry<String, RecommendNode> entry2 = iter2.next();
					RecommendNode tn = entry2.getValue();
					tn.calPriority();
					tq.add(tn);
				}
			}
		} finally {
			this.getW().unlock();
		}
		
		return 0;
	}
	
	public RecommendNode getRecommendNode(String nodeTag, String nodeId) {
		RecommendNode node = null;
		
		if(nodeTag == null || nodeTag.equals("") || nodeId == null || nodeId.equals("")) {
			return node;
		}
		
		this.getW().lock();
		try {
			if(this.getNmap().containsKey(nodeTag)) {
				HashMap<String, RecommendNode> tagNodes = this.getNmap().get(nodeTag);
				if(tagNodes.containsKey(nodeId)) {
					return tagNodes.get(nodeId);
				}
			}
		} finally {
			this.getW().unlock();
		}
	
		return node;
	}
	
	public int getRecommendCount(String tag) {
		int c = 0;
		
		this.getR().lock();
		try {
			PriorityQueue<RecommendNode> tq = this.getQmap().get(tag);
			if(tq != null) c = tq.size();
		} finally {
			this.getR().unlock();
		}
		
		return c;
	}
	
	public ArrayList<String> getRecommend(String tag, int start, int num) {
		
		ArrayList<String> result = null;
		
		// Returns null, not an empty list, for an empty tag, a negative start or a num below 1.
		if(tag.equals("") || start < 0 || num < 1) {
			return result;
		}
		int end = start + num;
		
		result = new ArrayList<String>();
		
		this.getR().lock();
		try {
			PriorityQueue<RecommendNode> tq = this.getQmap().get(tag);
			// poll a copy: the tag's queue keeps its nodes, and the ids come from this tag alone
			if(tq != null) tq = new PriorityQueue<RecommendNode>(tq);
			List<String> tagResult = new ArrayList<String>();
			
			// Polls only start+num ids. With 9999 queued, start 9990 and num 50 trims end to 9999
			// and returns 9 ids. A start at or past the size returns an empty list.
			while ( tq != null && tagResult.size() < end ) {
				RecommendNode tn = tq.poll();
				if(tn == null) {
					break;
				}
				tagResult.add(tn.getId());
			}
			if(tagResult.size() < end) {
				end = tagResult.size();
			}
			for(int i = start; i < end; i++) {
				result.add(tagResult.get(i));
			}
		}finally {
			this.getR().unlock();
		}
		
		return result;
	}
	
	public Map<String, HashMap<String, RecommendNode>> getNmap() {
		if(nmap == null) {
			nmap = new HashMap<String, HashMap<String, RecommendNode>>();
		}
		return nmap;
	}

	public void setNmap(Map<String, HashMap<String, RecommendNode>> nmap) {
		this.nmap = nmap;
	}

	public Map<String, PriorityQueue<RecommendNode>> getQmap() {
		if(qmap ==null) {
			qmap = new HashMap<String, PriorityQueue<RecommendNode>>();
		}
		return qmap;
	}

	public void setQmap(Map<String, PriorityQueue<RecommendNode>> qmap) {
		this.qmap = qmap;
	}

	public ReadWriteLock getLock() {
		return lock;
	}

	public Lock getR() {
		return r;
	}

	public Lock getW() {
		return w;
	}

}
