/*
 * Finds which class or method declaration in a Java source file contains a given line, and prints
 * it as a one-line JSON object. `main` reads the file and parses it with JavaParser.
 * `findClassAndMethodNodes` then collects every class, interface and method declaration in
 * post-order, so nested ones precede the ones that enclose them. `findDeepestNodeByLine` takes the
 * first of these whose line range covers the target line, and `printNodeDetails` writes its kind,
 * line span and Javadoc text. When no declaration covers the line, the output is the file marker
 * `{"type":"File"}`.
 */
package org.example;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Range;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ContextFinder {

    public static void main(String[] args) {
        // Both the file path and the line number are required; anything after the second argument
        // is ignored.
        if (args.length < 2) {
            System.out.println("Usage: java -jar extract.jar <file_path> <line_number>");
            System.exit(1);
        }
        String filePath = args[0];
        String lineNumberArg = args[1];

        try {
            // A non-numeric line number throws here, and the catch below prints its stack trace
            // instead of any JSON.
            int lineNumber = Integer.parseInt(lineNumberArg);
            String content = new String(Files.readAllBytes(Paths.get(filePath)));

            ParserConfiguration configuration = new ParserConfiguration();
            configuration.setLexicalPreservationEnabled(true);
            JavaParser parser = new JavaParser(configuration);
            CompilationUnit cu = parser.parse(content).getResult().orElse(null);

            // A null unit means the parser produced no tree, so nothing can be searched and an
            // error line is printed instead.
            if (cu != null) {
                List<Node> classAndMethodNodes = findClassAndMethodNodes(cu);
                Optional<Node> deepestNode = findDeepestNodeByLine(classAndMethodNodes, lineNumber);

                printNodeDetails(deepestNode, lineNumber);
            } else {
                System.out.println("Error: Unable to parse the file.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Children are added before their parents, so inner declarations come first in the list.
    private static List<Node> findClassAndMethodNodes(CompilationUnit cu) {
        List<Node> classAndMethodNodes = new ArrayList<>();
        cu.accept(new VoidVisitorAdapter<Object>() {
            @Override
            public void visit(ClassOrInterfaceDeclaration cls, Object arg) {
                // Visiting children before adding the node is what puts inner declarations ahead
                // of their parents.
                super.visit(cls, arg);
                classAndMethodNodes.add(cls);
            }

            @Override
            public void visit(MethodDeclaration method, Object arg) {
                // This also collects local classes declared inside the method body before the
                // method itself.
                super.visit(method, arg);
                classAndMethodNodes.add(method);
            }
        }, null);
        return classAndMethodNodes;
    }

    private static Optional<Node> findDeepestNodeByLine(List<Node> nodes, int lineNumber) {
        for (Node node : nodes) {
            // Nodes without a position are skipped, since their span cannot be tested.
            if (node.getRange().isPresent()) {
                Range nodeRange = node.getRange().get();
                // The whole line counts, from the begin line to the end line, both included.
                if (nodeRange.begin.line <= lineNumber && lineNumber <= nodeRange.end.line) {
                    return Optional.of(node);
                }
            }
        }
        return Optional.empty();
    }

    private static void printNodeDetails(Optional<Node> nodeOptional, int lineNumber) {
        // An empty result means the line lies outside every collected declaration, such as on an
        // import.
        if (!nodeOptional.isPresent()) {
            System.out.println("{\"type\":\"File\"}");
            return;
        }

        Node node = nodeOptional.get();
        if (node instanceof MethodDeclaration) {
            MethodDeclaration method = (MethodDeclaration) node;
            // The range is printed as begin and end lines, e.g. "10-20". The object ends without a
            // newline.
            System.out.printf("{\"type\":\"Method\",\"range\":\"%s-%s\",\"javadoc\":", method.getRange().get().begin.line, method.getRange().get().end.line);
            method.getJavadoc().ifPresent(javadoc -> System.out.printf("\"%s\"", escapeJson(javadoc.toText())));
            // When there is no Javadoc, the value is the JSON literal null rather than an empty
            // string.
            if (!method.getJavadoc().isPresent()) {
                System.out.print("null");
            }
            System.out.print("}");
        } else if (node instanceof ClassOrInterfaceDeclaration) {
            ClassOrInterfaceDeclaration cls = (ClassOrInterfaceDeclaration) node;
            System.out.printf("{\"type\":\"class\",\"range\":\"%s-%s\",\"javadoc\":", cls.getRange().get().begin.line, cls.getRange().get().end.line);
            cls.getJavadoc().ifPresent(javadoc -> System.out.printf("\"%s\"", escapeJson(javadoc.toText())));
            if (!cls.getJavadoc().isPresent()) {
                System.out.print("null");
            }
            System.out.print("}");
        }
    }

    // Escapes the backslash, the double quote and the control characters for a JSON string.
    private static String escapeJson(String text) {
        StringBuilder json = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c == '\n') {
                json.append("\\n");
            } else if (c < ' ') {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.toString();
    }

}
