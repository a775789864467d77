package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.mesh.ui.ServiceBinder
import kotlinx.coroutines.launch
import net.almelix.mesh.R
import net.almelix.mesh.analytics.ManetTestSuite
import net.almelix.mesh.analytics.TestResult
import net.almelix.mesh.databinding.ActivityTestSuiteBinding
import net.almelix.mesh.service.ChazMeshService

/** The seven-test MANET suite; Run All (or the autoRun extra) runs it and lists each result. */
class TestSuiteActivity : AppCompatActivity(), ManetTestSuite.Listener {
    lateinit var binding: ActivityTestSuiteBinding
    var serviceBound = false
    var runner: ManetTestSuite? = null
    private val connection = ServiceBinder(this, ServiceBinder.D_TEST_SUITE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTestSuiteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener { finish() }
        binding.buttonRunAll.isEnabled = false
        binding.buttonRunAll.setOnClickListener { runAll() }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    private fun runAll() {
        val suite = runner ?: return
        binding.buttonRunAll.isEnabled = false
        binding.layoutResults.removeAllViews()
        binding.textStatus.text = "Running..."
        lifecycleScope.launch {
            val results = suite.runAllTests()
            binding.textStatus.text = "${results.count { it.passed }}/${results.size} passed"
            binding.buttonRunAll.isEnabled = true
        }
    }

    override fun onTestComplete(result: TestResult) {
        runOnUiThread {
            binding.layoutResults.addView(TextView(this).apply {
                text = "${if (result.passed) "PASS" else "FAIL"} ${result.testName}: ${result.details}"
                setTextColor(ContextCompat.getColor(this@TestSuiteActivity, if (result.passed) R.color.online else R.color.error))
            })
        }
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }
}
