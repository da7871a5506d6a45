package ats.sop.view;

import ats.sop.exception.SopServiceException;

import java.io.Serializable;

/**
 * Supplies a rule's RuleEntity, possibly failing with SopServiceException.
 */
public interface IRule extends Serializable {


    RuleEntity getRuleEntity() throws SopServiceException;
}
