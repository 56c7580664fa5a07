// Build step run by gmavenplus in the initialize phase (see pom.xml).
// 1. Maven puts no AAR on a class path: each resolved AAR's classes.jar and res/ are unpacked
//    under target/aar, and the artifact is pointed at its classes.jar with a jar handler.
// 2. Debian's aapt makes R for the SDK and the support packages, and the resources apk that
//    Robolectric loads (test_config.properties).
// 3. The stand-in gateway's certificate, its trust store and the hosts file that routes the SDK's
//    hosts to this machine during the tests.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def run = { List cmd ->
  def p = cmd.execute()
  p.waitForProcessOutput(System.out, System.err)
  if (p.exitValue() != 0) throw new IllegalStateException("failed: " + cmd.join(' '))
}

def resDirs = []
project.artifacts.each { a ->
  if (a.type != 'aar') return
  def dir = new File(target, "aar/${a.groupId}.${a.artifactId}-${a.version}")
  def jar = new File(dir, 'classes.jar')
  if (!jar.exists()) {
    def zip = new java.util.zip.ZipFile(a.file)
    zip.entries().findAll { !it.directory && (it.name == 'classes.jar' || it.name.startsWith('res/')) }.each { e ->
      def out = new File(dir, e.name)
      out.parentFile.mkdirs()
      out.withOutputStream { it << zip.getInputStream(e) }
    }
    zip.close()
  }
  def res = new File(dir, 'res')
  if (res.isDirectory() && res.list().length > 0) resDirs << res
  def handler = new DefaultArtifactHandler('jar')
  handler.addedToClasspath = true
  a.artifactHandler = handler
  a.file = jar
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', manifest.path, '-I', project.properties['framework.res'],
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', new File(base, 'src/main/assets').path,
        '--extra-packages', 'android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout',
        '-J', gen.path, '-F', apk.path]
run(cmd)
project.addCompileSourceRoot(gen.path)

def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${manifest.path}\n" +
    "android_custom_package=com.brivetor.android.sdk\n"

// The stand-in gateway and the merchant example are compiled with the tests.
project.addTestCompileSourceRoot(new File(base, 'stubs').path)
project.addTestCompileSourceRoot(new File(base, 'example').path)

def hosts = 'www.brivetor.com sandbox.brivetor.com www.gateway.example'
new File(target, 'hosts').text = "127.0.0.1 localhost ${hosts}\n"
def keys = new File(target, 'standin.p12')
def trust = new File(target, 'standin-trust.p12')
if (!trust.exists()) {
  keys.delete()
  def cert = new File(target, 'standin.cer')
  run(['keytool', '-genkeypair', '-alias', 'standin', '-keyalg', 'RSA', '-keysize', '2048',
       '-validity', '3650', '-dname', 'CN=www.brivetor.com',
       '-ext', 'SAN=' + hosts.split(' ').collect { 'dns:' + it }.join(',') + ',dns:localhost',
       '-keystore', keys.path, '-storetype', 'PKCS12', '-storepass', 'standin', '-keypass', 'standin'])
  run(['keytool', '-exportcert', '-alias', 'standin', '-keystore', keys.path, '-storepass', 'standin',
       '-file', cert.path])
  run(['keytool', '-importcert', '-noprompt', '-alias', 'standin', '-file', cert.path,
       '-keystore', trust.path, '-storetype', 'PKCS12', '-storepass', 'standin'])
}
