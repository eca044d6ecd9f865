package com.valtevik.chemistry.render;

import java.util.List;

import ro.sync.ecss.css.PageRule;

/**
 * Provider for page rules expressed within CSS documents.
 *
 */
public interface PageRuleProvider {
	/**
	 * The returned list is owned by the provider; callers read page rules from it.
	 */
	public List<PageRule> getPageRules();
}
