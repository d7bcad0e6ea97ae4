/*
 * Finds names used in a Groovy script by compiling it with a custom class loader that runs an AST
 * visitor during the class generation phase. parseVariable() collects variables that are not
 * declared in the script, so they are looked up dynamically, skipping a few reserved names;
 * parseMethod() collects declared method names, skipping Groovy's MOP helper methods. Each call
 * builds a fresh visitor and loader, so results do not carry over between calls. A script that
 * does not compile makes parseClass throw before anything is returned.
 */
package com.lanmeren.dm.groovy.executor;

import groovy.lang.GroovyClassLoader;

import java.security.CodeSource;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.groovy.ast.ClassCodeVisitorSupport;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.DynamicVariable;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Variable;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.classgen.asm.MopWriter;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;

public class DMGroovyScriptParser {
    /**
     * Names never reported as variables: implicit script names and the keywords this and super.
     * Shared by all instances.
     */
    static Set<String> variableNamingException = new HashSet<String>();
    static{
        variableNamingException.add("args");
        variableNamingException.add("context");
        variableNamingException.add("this");
        variableNamingException.add("super");
    }
    
    public Set<Variable> parseVariable(String script) {
    	DMGroovyParserVariableVisitor visitor = new DMGroovyParserVariableVisitor();
        DMGroovyParserClassLoader cl = new DMGroovyParserClassLoader(visitor);
        // The class itself is not used; compiling is only a way to drive the visitor over the
        // script's AST.
        cl.parseClass(script);
        return visitor.getVariables(); 
    }
    
    public Set<String> parseMethod(String script) {
        DMGroovyParserMethodVisitor visitor = new DMGroovyParserMethodVisitor();
        DMGroovyParserClassLoader cl = new DMGroovyParserClassLoader(visitor);
        cl.parseClass(script);
        return visitor.getMethodNames();
    }

    class DMGroovyParserClassLoader extends GroovyClassLoader {
        ClassCodeVisitorSupport visitor;
        DMGroovyParserClassLoader(ClassCodeVisitorSupport visitor) {
            this.visitor = visitor;
        }
        @Override
        protected CompilationUnit createCompilationUnit(CompilerConfiguration config, CodeSource source) {
            // Adding the operation to each new compilation unit ensures every class compiled by
            // this loader is visited.
            CompilationUnit cu = super.createCompilationUnit(config, source);
            // run the visitor in the class generation phase
            cu.addPhaseOperation(new DMGroovyParserOperation(visitor),
                    Phases.CLASS_GENERATION);
            return cu;
        }
    }
    
    class DMGroovyParserOperation extends CompilationUnit.PrimaryClassNodeOperation {
        ClassCodeVisitorSupport visitor;
        public DMGroovyParserOperation(ClassCodeVisitorSupport visitor) {
            this.visitor = visitor;
        }
        public void call(SourceUnit source, GeneratorContext context,
                ClassNode classNode) throws CompilationFailedException {
            // Called once per primary class node, so for a plain script the visitor walks the
            // generated script class.
            classNode.visitContents(visitor);
        }
    }
    
    class DMGroovyParserVariableVisitor extends ClassCodeVisitorSupport {
    	Set<Variable> variables = new HashSet<Variable>();
        SourceUnit source;
        public DMGroovyParserVariableVisitor() {
        }
        public void setSourceUnit(SourceUnit source) {
            this.source = source;
        }

        protected SourceUnit getSourceUnit() {
            return this.source;
        }

        @Override
        public void visitVariableExpression(VariableExpression expr) {
            // Only DynamicVariable accesses count, meaning names with no local, parameter or field
            // declaration, which a script gets from its binding.
            if (!variableNamingException.contains(expr.getName()) && expr.getAccessedVariable() instanceof DynamicVariable) {
                variables.add(expr.getAccessedVariable());
            }
            // Calling the parent keeps the normal traversal going for the rest of the expression
            // tree.
            super.visitVariableExpression(expr);
        }

        public Set<Variable> getVariables() {
            return variables;
        }
    }
    
    class DMGroovyParserMethodVisitor extends ClassCodeVisitorSupport {
        Set<String> methodNames = new HashSet<String>();
        SourceUnit source;
        public DMGroovyParserMethodVisitor() {
        }
        public void setSourceUnit(SourceUnit source) {
            this.source = source;
        }

        protected SourceUnit getSourceUnit() {
            return this.source;
        }

        @Override
        public void visitMethod(MethodNode node) {
            // Visits the method body first, then records the name unless it is one of Groovy's MOP
            // helper methods.
            super.visitMethod(node);
            if (!MopWriter.isMopMethod(node.getName())) {
                methodNames.add(node.getName());
            }
        }

        public Set<String> getMethodNames() {
            return methodNames;
        }
    }

    

}
