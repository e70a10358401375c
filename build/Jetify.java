/*
 * Rewrites compiled classes so that their references to three old support-library packages point
 * at the AndroidX ones. main() builds one ASM Remapper that swaps a package prefix. It lists every
 * .class file under the folder. Each file is read, copied through ClassRemapper and stored under
 * the path of its new internal name.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * The part of Android's Jetifier that material-calendarview 1.4.3 needs: its classes name the old
 * support library's ViewPager, PagerAdapter, SparseArrayCompat and annotations, which AndroidX
 * holds under androidx.viewpager.widget, androidx.collection and androidx.annotation. Rewrites the
 * class files in the folder given, in place. Run by pom.xml: java -cp ASM Jetify.java FOLDER
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Remapper support = new Remapper() {
            @Override
            public String map(String name) {
                // Only the prefix is swapped and the rest is kept, nested classes included:
                // android/support/v4/view/ViewPager$OnPageChangeListener becomes
                // androidx/viewpager/widget/ViewPager$OnPageChangeListener. The numbers 24 and 27
                // are the lengths of the prefixes.
                if (name.startsWith("android/support/v4/view/")) return "androidx/viewpager/widget/" + name.substring(24);
                if (name.startsWith("android/support/v4/util/")) return "androidx/collection/" + name.substring(24);
                if (name.startsWith("android/support/annotation/")) return "androidx/annotation/" + name.substring(27);
                return name;
            }
        };
        Path root = Paths.get(args[0]);
        List<Path> classes;
        try (var files = Files.walk(root)) {
            // The list is complete before the loop moves any file, so the walk never meets a file
            // that this run has just written.
            classes = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classes) {
            ClassReader reader = new ClassReader(Files.readAllBytes(file));
            ClassWriter writer = new ClassWriter(0);
            reader.accept(new ClassRemapper(writer, support), 0);
            Path out = root.resolve(support.map(reader.getClassName()) + ".class");
            // Deleting before writing matters when the name is unchanged: out is then the same
            // file and is written anew, whereas the other order would delete the result.
            Files.delete(file);
            Files.createDirectories(out.getParent());
            Files.write(out, writer.toByteArray());
        }
    }
}
