package com.galvedex.persistence.hibernate;

import com.galvedex.model.TrialAccount;
import com.galvedex.persistence.TrialAccountDAO;

import org.springframework.stereotype.Repository;

/**
 * Implementation of TrialAccount DAO
 */
@Repository("trialAccountDAO")
public class TrialAccountDAOImpl extends GenericHibernateDAO<TrialAccount> implements TrialAccountDAO {

}
