/*
 * Looks up SentEmail records for a Spring-managed repository bean by filling a condition map from
 * the inherited template and handing it to the inherited criteria finder. Each finder adds at most
 * one property condition, and each passes null search parameters, so no paging or ordering is
 * chosen here.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.SentEmail;
import com.galvedex.persistence.SentEmailDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("SentEmailDAO")
public class SentEmailDAOImpl extends GenericHibernateDAO<SentEmail> implements SentEmailDAO {

    @Override
    public List<SentEmail> findSentEmailBySubject(String subject) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("subject", subject);
        return findByCriteria(null, conditions);
    }

    @Override
    public List<SentEmail> findSentEmailByToEmailAddress(String toEmailAddress) {

        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("toAddress", toEmailAddress);
        return findByCriteria(null, conditions);

    }

    @Override
    public List<SentEmail> findAllSentEmail() {
        // No condition is added to the template, so the result is whatever the bare template
        // matches.
        Map<String, Object> conditions = getConditionsTemplate();
        return findByCriteria(null, conditions);
    }
}
