/*
 * Holds an optional step for subclasses to run before their own work; null means there is none.
 */
package com.elnovio.apidiff.report;

/**
 * Decorated by concrete chain instances
 */
public abstract class NestedDecoratorBase implements NestedDecorator {
	protected final NestedDecorator _preDecorator;

	public NestedDecoratorBase(NestedDecorator preDecorator) {
		_preDecorator = preDecorator;
	}
}
