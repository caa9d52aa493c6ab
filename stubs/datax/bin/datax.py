# -*- coding: utf-8 -*-
# Stand-in for DataX, the data synchronisation engine that ETLDataXSchedulerNode runs as
# "python datax.py [--jvm=...] [-p params] job.json": DataX itself is not here. It takes those arguments,
# reads the job file, runs no reader or writer, and prints the statistics that DataX prints at the end of
# a job, with no record read or written. Other arguments, or a job file that cannot be read, end it with
# an error and no statistics.
import argparse
import json
import sys
import time

parser = argparse.ArgumentParser()
parser.add_argument("--jvm")
parser.add_argument("-p", "--params")
parser.add_argument("job")
job_path = parser.parse_args().job
try:
    with open(job_path) as job_file:
        json.load(job_file)
except Exception as e:
    sys.stderr.write("DataX job file error: %s\n" % e)
    sys.exit(1)
start = time.strftime("%Y-%m-%d %H:%M:%S")
print("%-32s: %s" % ("任务启动时刻", start))
print("%-32s: %s" % ("任务结束时刻", time.strftime("%Y-%m-%d %H:%M:%S")))
print("%-32s: %19s" % ("任务总计耗时", "0s"))
print("%-32s: %19s" % ("任务平均流量", "0B/s"))
print("%-32s: %19s" % ("记录写入速度", "0rec/s"))
print("%-32s: %19d" % ("读出记录总数", 0))
print("%-32s: %19d" % ("读写失败总数", 0))
