/*
 * Answers questions about catalog revisions along a timeline: which one is current, which comes
 * next, which were in force before a date, and when a bundle's entitlements changed. Each method
 * builds an HQL string with named parameters and runs it through the inherited finders. When no
 * catalog or channel is given it uses a "catalog is null" clause; otherwise it binds the catalog.
 * Current means the highest id whose start date is at or before now, and future means the lowest
 * id whose start date is after now or unset. getRevisionHistoryForEntitlements relies on
 * getCurrentRevision and getFutureRevision for its early exits.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.Revision;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("revisionDAO")
public class RevisionDAOImpl extends GenericHibernateDAO<Revision> implements RevisionDAO {

	
	@Override
	public List<Revision> getHistoryRevisions(Catalog catalog, Date currentRevisionDate, SearchParams params) {
		 
		 
		Map<String, Object> parameters = new HashMap<String, Object>();
		 
	     parameters.put("date", currentRevisionDate);
	      
	     StringBuffer query = new StringBuffer();
	      
	     // Only start dates strictly before the given date count as history, newest id first.
	     // Without a catalog, only revisions that have no catalog are matched, and catalog is not
	     // bound.
	     if(catalog == null ){
	    	 query.append("FROM Revision where startDate < :date and catalog is null ORDER BY id DESC ");
	     } else {
	    	 parameters.put("catalog", catalog);
	    	 query.append("FROM Revision where startDate < :date and catalog = :catalog ORDER BY id DESC ");
	     }
	     
			return findByQuery(query.toString(), parameters, params);
	}

@Override
public Date getReferencePriceBookPlanndedRevisionDate() {
	
	Map<String, Object> parameters = new HashMap<String, Object>();
	 
     parameters.put("date", new Date());
      
     StringBuffer query = new StringBuffer();
     
     query.append("FROM Revision WHERE startDate > :date and catalog is null ");
     
	// Only revisions without a catalog that start after now are fetched. The start date of the
	// first row returned is given back, or null when no revision starts in the future.
	List<Revision> revisionsList = findByQuery(query.toString(), parameters, null);
	
	if(revisionsList != null && revisionsList.size() > 0){
		return revisionsList.get(0).getStartDate();
	}
	
return null;
}

@Override
public List<Revision> locateAllCatalogRevisions(Catalog catalog) {
	
	 Map<String, Object> parameters = new HashMap<String, Object>();
	 
	 List<String> clauses = new ArrayList<String>();
	   
	  // With a single clause in the list, the join adds no AND and simply yields that clause.
	  if(catalog != null ){
		  
		  parameters.put("catalog", catalog);
		  
		  clauses.add(" catalog = :catalog ");
		  
	  } else {
		  
		  clauses.add(" catalog is null ");
	  }
	
  
   StringBuffer query = new StringBuffer();
   query.append("FROM Revision WHERE ");
   query.append(StringUtils.join(clauses, " AND "));
   
   // Oldest first by id; getAllRevisions builds the same filter but sorts newest first.
   query.append(" ORDER BY id ASC");
	
		return findByQuery(query.toString(), parameters, null);
	
}

@Override
public List<Revision> getAllRevisions(Catalog catalog) {
	 Map<String, Object> parameters = new HashMap<String, Object>();
	 
	 List<String> clauses = new ArrayList<String>();
	  
	  if(catalog != null ){
		  
		  parameters.put("catalog", catalog);
		  
		  clauses.add(" catalog = :catalog ");
		  
	  } else {
		  
		  clauses.add(" catalog is null ");
	  }
	
  
   StringBuffer query = new StringBuffer();
   query.append("FROM Revision WHERE ");
   query.append(StringUtils.join(clauses, " AND "));
   
   query.append(" ORDER BY id DESC ");
	
		return findByQuery(query.toString(), parameters, null);
	
}

	@Override
	public List<Date> getRevisionHistoryForEntitlements(ProductBundle bundle) {
		
		// Without a current revision, the next future one is used; if there is neither,
		// an empty history is returned.
		Revision currentRevision = getCurrentRevision(null);
		
		// Both lookups pass a null channel, so only revisions without a catalog are considered.
		if (currentRevision == null) {
			currentRevision = getFutureRevision(null);
		}
		
		List<Date> historyDates = new ArrayList<Date>();
		
		// If there is no current or future revision, or the one found has no start date, the
		// history is empty.
		if (currentRevision == null || currentRevision.getStartDate() == null) {
			return historyDates;
		}
		
		// This only triggers when the fallback future revision was used and starts later than now.
		// For example, if no revision has started yet and the next one begins tomorrow, the
		// history is empty.
		if(currentRevision.getStartDate().after(new Date())) {
			return historyDates;
		}
		
		Map<String, Object> parameters = new HashMap<String, Object>();
		
		parameters.put("bundle", bundle);
	      
	      StringBuffer query = new StringBuffer();
	      // Picks the revisions referenced by any of the bundle's entitlements, newest start date
	      // first, and collects just their start dates.
	      query.append("FROM Revision rev where rev.id in ( select distinct(revision.id) from  Entitlement WHERE productBundle = :bundle) ORDER BY rev.startDate DESC");
	      
		  List<Revision> revisions = findByQuery(query.toString(), parameters, null);
		  
		  for (Revision revision : revisions) {
			  historyDates.add(revision.getStartDate());
		  }
		
		return historyDates;
	}

	@Override
	 public Revision getCurrentRevision(Channel channel) {
		 
		 
		Map<String, Object> parameters = new HashMap<String, Object>();
		 StringBuffer query = new StringBuffer();
	     parameters.put("date", new Date());
	      
	      
	     // With a channel, the channel's catalog is matched. Among revisions already started, the
	     // highest id wins, whichever of them started first.
	     if(channel == null){
	    	  query.append("FROM Revision where startDate <=:date and catalog is null ORDER BY id DESC limit 1");
	     }else{
	    	 
	    	 parameters.put("catalog", channel.getCatalog());
	    	 query.append("FROM Revision where startDate <=:date and catalog = :catalog ORDER BY id DESC limit 1");
	     }
	     
		 List<Revision> revisions = findByQuery(query.toString(), parameters, null);
		 
		 if(revisions != null && revisions.size() > 0){
			 return revisions.get(0);
		 }
		 
			return null;
		
	 }
	 
	 
	 /**
	  * Counterpart of getCurrentRevision: returns the lowest id among revisions that start after
	  * now or have no start date yet, or null if there is none.
	  */
	 public Revision getFutureRevision(Channel channel){
		 
		 Map<String, Object> parameters = new HashMap<String, Object>();
		 StringBuffer query = new StringBuffer();
	     parameters.put("date", new Date());
	     if(channel == null){
	    	 query.append("FROM Revision where ( startDate > :date or startDate is null) and catalog is null ORDER BY  id ASC limit 1");
	     } else {
	    	 parameters.put("catalog", channel.getCatalog());
	    	 query.append("FROM Revision where ( startDate > :date or startDate is null) and catalog = :catalog ORDER BY  id ASC limit 1");
	     }
	     
		 List<Revision> revisions = findByQuery(query.toString(), parameters, null);
		 
		 if(revisions != null && revisions.size() > 0){
			 return revisions.get(0);
		 }
		 
			return null;
	}
	 
	 @Override 
	 public Revision getRevisionForTheDateGiven(Date date, Channel channel) {
		 
		 Map<String, Object> parameters = new HashMap<String, Object>();
		 
		 StringBuffer query = new StringBuffer();
		 
		 // A null date is replaced by now and also switches the query below to the future-revision
		 // form, so a null date answers like getFutureRevision. A given date answers like
		 // getCurrentRevision, but evaluated at that date.
		 if(date != null){
			  parameters.put("date", date);
		 }else{
			 parameters.put("date", new Date());
		 }
	      
	      
	     if(channel == null){
	    	 if(date != null){
	    		  query.append("FROM Revision where startDate <=:date and catalog is null ORDER BY id DESC limit 1");	 
	    	 }else{
	    		 query.append("FROM Revision where ( startDate > :date or startDate is null) and catalog is null ORDER BY  id ASC limit 1"); 
	    	 }
	     
	     	
	     }else{
	    	 parameters.put("catalog", channel.getCatalog());
	    	 if(date != null){
	    		 query.append("FROM Revision where startDate <= :date and catalog = :catalog ORDER BY id DESC limit 1"); 
	    	 }else{
	    		 query.append("FROM Revision where ( startDate > :date or startDate is null) and catalog = :catalog ORDER BY  id ASC limit 1");
	    	 }
	     }
	     
		 // Results come through findGenericObjectsByQuery and are cast to a list of revisions.
		 // Only the first is used, or null is returned if the list is empty.
		 List<Revision> revisions = (List<Revision>) findGenericObjectsByQuery(query.toString(), parameters, null);
		 
		 
		 if(revisions != null && revisions.size() > 0){
			 return revisions.get(0);
		 }
		 
			return null;
		
	 }

}
