// Android build steps that Maven lacks. The AARs' classes go onto the class paths (test-scoped
// ones onto the test class path), and Debian's aapt builds the app's resource apk together with
// the resources of the libraries, whose R classes it writes, since their code reads its own ids.
import java.util.zip.ZipFile

def basedir = project.basedir
def target = new File(project.build.directory)
def aarRes = new File(target, 'aar-res')
def libRes = []
def libPackages = []

def copyJar = { File jar, File into ->
    new ZipFile(jar).withCloseable { zip ->
        zip.entries().findAll { !it.directory && (!it.name.startsWith('META-INF/') || it.name.endsWith('.kotlin_module')) }.each { e ->
            def out = new File(into, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
    }
}

project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def into = new File(aar.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
    new ZipFile(aar.file).withCloseable { zip ->
        def classesJar = zip.getEntry('classes.jar')
        if (classesJar) {
            def jar = File.createTempFile('classes', '.jar')
            jar.bytes = zip.getInputStream(classesJar).bytes
            copyJar(jar, into)
            jar.delete()
        }
        def res = zip.entries().findAll { !it.directory && it.name.startsWith('res/') }
        if (aar.scope == 'test' || !res) return
        def dir = new File(aarRes, aar.artifactId)
        res.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            def bytes = zip.getInputStream(e).bytes
            if (e.name.startsWith('res/values') && e.name.endsWith('.xml')) {
                // aapt 1 reads neither the short id form nor attributes newer than its framework.
                out.setText(new String(bytes, 'UTF-8')
                    .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr name="android:lStar"\s*\/>/, ''), 'UTF-8')
            } else {
                out.bytes = bytes
            }
        }
        libRes << new File(dir, 'res')
        libPackages << (zip.getInputStream(zip.getEntry('AndroidManifest.xml')).text =~ /package="([^"]+)"/)[0][1]
    }
}

def gen = new File(target, 'generated-sources/aapt')
gen.deleteDir()
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', "$basedir/src/main/AndroidManifest.xml", '-S', "$basedir/src/main/res"] +
    libRes.collectMany { ['-S', it.path] } +
    ['-I', project.properties['android.jar'], '-F', apk.path, '-J', gen.path,
     '--extra-packages', libPackages.join(':')]
def process = command.execute()
process.waitForProcessOutput(System.out, System.err)
if (process.exitValue() != 0) throw new IllegalStateException("aapt failed: ${command.join(' ')}")
// The given R.java stays the app's R; public.xml gives it the same ids.
new File(gen, 'net/solvivia/app/R.java').delete()

// Robolectric finds the manifest and the resource apk through this file.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$basedir/src/main/AndroidManifest.xml\n" +
    "android_resource_apk=${apk.path}\nandroid_custom_package=net.solvivia.app\n"
