/*
 * Keeps an optional pre-step for subclasses and a nested step. executeInIteration passes each
 * per-iteration configuration straight to the nested step, which must not be null.
 */
package com.elnovio.apidiff.report;

/**
 * Decorated by concrete chain instances
 */
public abstract class NestingDecoratorBase implements NestingDecorator {
	protected final NestedDecorator _preDecorator;
	private final NestedDecorator _nestedDecorator;

	public NestingDecoratorBase(NestedDecorator preDecorator, NestedDecorator nestedDecorator) {
		_preDecorator = preDecorator;
		_nestedDecorator = nestedDecorator;
	}

	@Override
	public void executeInIteration(SingleReportConfiguration configuration) {
		_nestedDecorator.processReport(configuration);
	}
	
}
