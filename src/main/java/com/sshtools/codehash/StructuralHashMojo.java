/*
 * A Maven goal run by default in the process-sources phase that records a SHA-256 hash of each
 * annotated Java source file, taken after its comments are removed. execute walks every existing
 * compile source root and hands each .java file to processJavaFile. That method parses the file
 * with JavaParser and, if a top-level type carries the annotation, stores a hash keyed by package
 * plus primary type name in the shared hashes map. Once every root has been scanned, execute
 * writes the map to META-INF under the build output directory. A file that fails to parse or hash
 * is logged and skipped, while a failure to scan a directory or write the output fails the goal.
 */
package com.sshtools.codehash;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.comments.Comment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Goal which scans source roots for a given annotation and generates a properties file
 * with structural hashes of the annotated classes.
 */
@Mojo(name = "generate-hashes", defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class StructuralHashMojo extends AbstractMojo {

    /**
     * The Maven project being built.
     */
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    /**
     * The fully qualified name of the annotation to look for.
     */
    @Parameter(property = "annotationName", required = true)
    private String annotationName;

    /**
     * The name of the output properties file, written into META-INF of the build output directory.
     */
    @Parameter(property = "outputFile", defaultValue = "my-app-hashes.properties")
    private String outputFile;

    private final JavaParser javaParser = new JavaParser();
    /**
     * Filled by processJavaFile across every scanned file and read only once all roots are done,
     * so entries from every root end up in the same file.
     */
    private final Properties hashes = new Properties();

    @Override
    public void execute() throws MojoExecutionException {

        // Keeps the text after the last dot, so "com.example.Tracked" becomes "Tracked". A name
        // with no dot gives index -1 + 1 = 0 and is kept whole.
        var simpleAnnotationName = annotationName.substring(annotationName.lastIndexOf('.') + 1);

        var outputDir = Paths.get(project.getBuild().getOutputDirectory(), "META-INF"); 
        try {
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            throw new MojoExecutionException("Could not create output directory: " + outputDir, e);
        }
        var outputFilePath = outputDir.resolve(outputFile);

        getLog().info("Scanning for @" + simpleAnnotationName + "...");

        for (String sourceRoot : project.getCompileSourceRoots()) {
            Path sourceRootPath = Paths.get(sourceRoot);
            // A configured root that does not exist on disk is warned about and skipped rather
            // than failing the build.
            if(Files.exists(sourceRootPath)) {            
                try (Stream<Path> paths = Files.walk(sourceRootPath)) {
                    paths.filter(Files::isRegularFile)
                         .filter(path -> path.toString().endsWith(".java"))
                         .forEach(path -> processJavaFile(path, simpleAnnotationName));
                } catch (IOException e) {
                    throw new MojoExecutionException("Error scanning source root: " + sourceRoot, e);
                }
            } else {
                getLog().warn("Not a Java project, ignoring " + sourceRoot);
            }
        }

        // When nothing matched, no file is opened, so an output file left by an earlier build is
        // not overwritten.
        if (hashes.isEmpty()) {
            getLog().warn("No hash to write");
        } else {
            try (FileOutputStream fos = new FileOutputStream(outputFilePath.toFile())) {
                hashes.store(fos, "Structural hashes for annotated classes");
                getLog().info("Generated " + hashes.size() + " hashes to " + outputFilePath);
            } catch (IOException e) {
                throw new MojoExecutionException("Failed to write hash properties file", e);
            }
        }
    }

    private void processJavaFile(Path javaFile, String simpleAnnotationName) {
        try {
            // An absent parse result is logged as a warning and the file skipped, and parse
            // exceptions fall to the catch below.
            CompilationUnit ast = javaParser.parse(javaFile).getResult().orElse(null);
            if (ast == null) {
                getLog().warn("Could not parse file: " + javaFile);
                return;
            }

            // Only top-level types are checked, by simple name, so an annotation on a nested type
            // does not count.
            boolean isAnnotated = ast.getTypes().stream()
                .anyMatch(type -> type.isAnnotationPresent(simpleAnnotationName));

            if (isAnnotated) {
                var className = ast.getPrimaryTypeName().orElse(null);
                // Files with no primary type name, or in the default package, are dropped without
                // any log message.
                if(className == null) {
                    return;
                }
                if(ast.getPackageDeclaration().isEmpty()) {
                    return;
                }
                // For example, package com.example with primary type Foo gives the key
                // "com.example.Foo". A later file producing the same key overwrites the earlier
                // hash.
                var fullClassName = ast.getPackageDeclaration().get().getNameAsString() + "." + className;
                String hash = createStructuralHash(ast);
                hashes.put(fullClassName, hash);
                getLog().debug("Hashed " + fullClassName + ": " + hash);
            }
        } catch (ParseProblemException | IOException e) {
            getLog().error("Failed to parse " + javaFile, e);
        } catch (NoSuchAlgorithmException e) {
            getLog().error("Failed to get SHA-256 algorithm", e);
        }
    }

    /**
     * Removes all comments from the AST and generates a hash of the remaining structure.
     *
     * @param ast The CompilationUnit representing the Java file.
     * @return A hex-encoded string of the SHA-256 structural hash.
     * @throws NoSuchAlgorithmException if the SHA-256 algorithm isn't available.
     */
    private String createStructuralHash(CompilationUnit ast) throws NoSuchAlgorithmException {
        // This changes the AST in place and must happen before printing, so edits that touch only
        // comments or Javadoc leave the hash unchanged.
        ast.getAllComments().forEach(Comment::remove);

        String structuralRepresentation = ast.toString();

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(structuralRepresentation.getBytes(StandardCharsets.UTF_8));
        
        // The 32 digest bytes become 64 lowercase hex characters.
        return HexFormat.of().formatHex(hashBytes);
    }
}
